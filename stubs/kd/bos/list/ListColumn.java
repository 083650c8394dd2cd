// Stand-in of the host platform: a column of a list, shown by its key.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String key;
    private final int seq;
    private int visible = -1;

    public ListColumn(String key, int seq) {
        this.key = key;
        this.seq = seq;
    }

    public String getListFieldKey() {
        return key;
    }

    public int getSeq() {
        return seq;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return key;
    }
}
