// Replacement of the vendor's base library (kd.occ.ocbase): base of the module's list plug-ins.
package kd.occ.ocbase.formplugin.base;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class OcbaseListPlugin extends AbstractListPlugin {

    /** Whether the list was opened as a lookup list. */
    protected boolean isLookup() {
        return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
    }

    protected IListView getListView() {
        return (IListView) getView();
    }

    /** The filters keyed by the property each one filters. */
    protected Map<String, QFilter> filter2Map(List<QFilter> filters) {
        Map<String, QFilter> map = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            map.put(filter.getProperty(), filter);
        }
        return map;
    }

    /** The pks of the selected rows. */
    protected Object[] getSelectIds() {
        return getSelectedRows().getPrimaryKeyValues();
    }
}
