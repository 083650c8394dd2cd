// Stand-in of the host platform: the grid of an entry; the caller selects its rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int... rows) {
        entryState.setSelectedRows(rows);
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
