// Stand-in of the host platform: a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    int getVisible();

    /** 0 hides the column. */
    void setVisible(int visible);
}
