// Stand-in of the host platform: the selection state of an entry grid.
package kd.bos.form.control;

public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
