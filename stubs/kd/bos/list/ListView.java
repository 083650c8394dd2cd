// Stand-in of the host platform: the list runtime. Opening a list builds its common filter columns and
// list columns from the form metadata (through the plug-in's events); getRows runs setFilter and lists the
// store's records that pass; a caller selects rows, runs operations (server-side ones are recorded by
// OperationServiceHelper) and opens the lookup of a filter column.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    private ListView(ListShowParameter parameter, AbstractListPlugin plugin) {
        super(parameter, parameter.getBillFormId(), plugin);
    }

    /** Opens the list of the entity with its plug-in; lookUp opens it as a lookup list. */
    public static ListView open(String entity, AbstractListPlugin plugin, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setLookUp(lookUp);
        ListView view = new ListView(parameter, plugin);
        for (String filter : view.type.getListFilters()) {
            view.commonFilterColumns.add(new CommonFilterColumn(filter));
        }
        for (String column : view.type.getListColumns()) {
            view.listColumns.add(new ListColumn(column));
        }
        plugin.initialize();
        plugin.registerListener(new java.util.EventObject(view));
        plugin.preOpenForm(new PreOpenFormEventArgs(view, parameter));
        plugin.filterContainerInit(new FilterContainerInitArgs(view.commonFilterColumns));
        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view.listColumns));
        return view;
    }

    private AbstractListPlugin listPlugin() {
        return (AbstractListPlugin) plugin;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The rows shown under the user's filters, after the plug-in's setFilter. */
    public List<DynamicObject> getRows(QFilter... userFilters) {
        SetFilterEvent event = new SetFilterEvent(new ArrayList<>(Arrays.asList(userFilters)));
        listPlugin().setFilter(event);
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        return MemoryStore.select(type.getName(), filters.toArray(new QFilter[0]));
    }

    /** Selects the rows with these pks. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected OperationResult runOperation(String operateKey) {
        return OperationServiceHelper.executeOperate(operateKey, type.getName(), selectedRows.getPrimaryKeyValues(), null);
    }

    @Override
    public void refresh() {
        // Only counts calls; the platform's refresh reloads the list's rows.
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** Opens the lookup of a filter column ("owner.id"): the plug-in's event runs, then the records of the
     *  referenced entity that pass its filters are listed. */
    public List<DynamicObject> filterLookup(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        listPlugin().filterContainerBeforeF7Select(event);
        IDataEntityProperty p = type.findProperty(fieldName.substring(0, fieldName.indexOf('.')));
        List<QFilter> filters = new ArrayList<>(event.getQfilters());
        filters.addAll(event.getCustomQFilters());
        return MemoryStore.select(p.getRefEntity(), filters.toArray(new QFilter[0]));
    }
}
