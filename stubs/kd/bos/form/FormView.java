// Stand-in of the host platform: the form runtime. A caller opens a form with its plug-in (new bill, saved
// bill, or filled by an import), edits fields through the model, clicks toolbar items, runs operations,
// opens lookups and closes shown forms; the view records notifications, messages, visibility, enabled
// state, shown forms and whether it was closed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView, AbstractFormDataModel.Listener {

    protected final FormShowParameter parameter;
    protected final BillEntityType type;
    protected final AbstractFormPlugin plugin;
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    private boolean closed;

    protected FormView(FormShowParameter parameter, String entity, AbstractFormPlugin plugin) {
        this.parameter = parameter;
        this.type = MetadataServiceHelper.getDataEntityType(entity);
        this.plugin = plugin;
        this.model = new AbstractFormDataModel(type, this);
        plugin.setView(this);
    }

    /** Opens a new bill of the form with its plug-in. */
    public static FormView open(String formId, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, plugin);
    }

    /** Opens the stored bill with that id. */
    public static FormView open(String formId, Object pk, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter, plugin);
    }

    /** Opens a form as shown with that parameter: a new bill, or the stored one its pk names. */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin plugin) {
        FormView view = new FormView(parameter, parameter.getFormId(), plugin);
        view.start(null);
        return view;
    }

    /** Opens a new bill filled by an import of the JSON data. */
    public static FormView openImport(String formId, AbstractFormPlugin plugin, JSONObject data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("importtype", "new");
        FormView view = new FormView(parameter, formId, plugin);
        view.start(data);
        return view;
    }

    private void start(JSONObject importData) {
        plugin.initialize();
        plugin.registerListener(new EventObject(this));
        plugin.preOpenForm(new PreOpenFormEventArgs(this, parameter));
        DynamicObject stored = parameter.getPkId() == null ? null
                : BusinessDataServiceHelper.loadSingle(parameter.getPkId(), type.getName());
        if (stored == null) {
            model.createNewData();
            plugin.afterCreateNewData(new EventObject(model));
        } else {
            model.setDataEntity(stored);
        }
        if (importData != null) {
            model.beginInit();
            ImportBillData.fill(model.getDataEntity(), importData);
            model.endInit();
            plugin.afterImportData(new ImportDataEventArgs(model));
        }
        model.setDataChanged(false);
        plugin.beforeBindData(new EventObject(this));
        plugin.afterBindData(new EventObject(this));
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            IDataEntityProperty p = type.findProperty(k);
            if (p == null) {
                return new Control(k);
            }
            switch (p.getKind()) {
                case REF:
                case MREF:
                    return new BasedataEdit(k);
                case ENTRY:
                    return new EntryGrid(k);
                case COMBO:
                    ComboEdit combo = new ComboEdit(k);
                    for (String value : p.getComboValues()) {
                        combo.getComboItems().add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(value), value));
                    }
                    return combo;
                default:
                    return new FieldEdit(k);
            }
        });
    }

    // ---- model events handed to the plug-in

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        plugin.propertyChanged(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        plugin.afterAddRow(e);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        plugin.afterDeleteRow(e);
    }

    // ---- what the view records

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    /** Whether the control is visible (true unless hidden). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + "#" + row, value);
        }
    }

    /** Whether the control is enabled (true unless disabled). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    /** Whether the field is enabled on that row of its entry. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key.toLowerCase() + "#" + row, isEnabled(key));
    }

    /**
     * updateView does nothing in this stub, in either overload; on the platform it refreshes the
     * control's display on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The form is only recorded here, not opened, so its close callback runs only when a caller
     * passes it to closeShownForm; the platform opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- what a caller does

    /** Closes a form this view showed, handing its return data to the plug-in named in its close callback. */
    public void closeShownForm(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** The return data of a lookup list whose rows with these pks were picked. */
    public static ListSelectedRowCollection picked(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        return rows;
    }

    /** Clicks a toolbar item: beforeItemClick, the operation of that key if the form has one, then itemClick. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugin.beforeItemClick(before);
        if (before.isCancel()) {
            return;
        }
        if (type.getOperations().containsKey(itemKey.toLowerCase())) {
            invokeOperation(itemKey);
        }
        plugin.itemClick(new ItemClickEvent(this, itemKey));
    }

    /** Runs an operation: beforeDoOperation, the operation itself, afterDoOperation. Null when cancelled. */
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey), selectedRows());
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = runOperation(operateKey);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey, result));
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult runOperation(String operateKey) {
        String[] op = type.getOperations().get(operateKey.toLowerCase());
        // Every operation reports success in this stub; on the platform an operation's validation
        // can fail it, so isSuccess gives false.
        OperationResult result = new OperationResult();
        if (op == null) {
            return result;
        }
        DynamicObject bill = model.getDataEntity();
        switch (op[0]) {
            case "submit":
            case "audit":
            case "unaudit":
                if (type.findProperty("billstatus") != null) {
                    bill.set("billstatus", "submit".equals(op[0]) ? "B" : "audit".equals(op[0]) ? "C" : "A");
                }
                // fall through: the bill is stored
            case "save":
                SaveServiceHelper.save(new DynamicObject[]{bill});
                model.setDataChanged(false);
                break;
            case "newentry":
                model.createNewEntryRow(op[1]);
                break;
            case "deleteentry":
                model.deleteEntryRows(op[1], ((EntryGrid) getControl(op[1])).getSelectRows());
                break;
            default:
                break;
        }
        return result;
    }

    /** Opens the lookup of a reference field (on an entry row): the listeners of its editor run first, then
     *  the store's records that pass its filters are listed; null when the lookup was refused. */
    public List<DynamicObject> lookup(String key, int row) {
        IDataEntityProperty p = type.findProperty(key);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(p.getRefEntity(), false);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(key), p, row, parameter);
        for (BeforeF7SelectListener listener : ((BasedataEdit) getControl(key)).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        filters.addAll(event.getCustomQFilters());
        return MemoryStore.select(p.getRefEntity(), filters.toArray(new QFilter[0]));
    }

    public List<DynamicObject> lookup(String key) {
        IDataEntityProperty p = type.findProperty(key);
        boolean header = p.getParent() == type;
        return lookup(key, header ? 0 : model.getEntryCurrentRowIndex(p.getParent().getName()));
    }

    /** Selects rows of an entry grid. */
    public void selectRows(String entry, int... rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows);
    }
}
