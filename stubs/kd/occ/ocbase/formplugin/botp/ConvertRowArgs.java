// Replacement of the vendor's base library (kd.occ.ocbase): the outcome of comparing one existing row in a
// re-conversion; a row set to delete is removed from the existing bill.
package kd.occ.ocbase.formplugin.botp;

public class ConvertRowArgs {

    private final String entryKey;
    private boolean delete;

    public ConvertRowArgs(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
