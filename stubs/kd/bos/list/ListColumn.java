// Stand-in of the host platform: a column of a list, shown by its key.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String key;
    private int visible = -1;

    public ListColumn(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return key;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
