// Stand-in of the host platform: the changed state of a record.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean bizChanged;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
