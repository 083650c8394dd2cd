// Replacement of the vendor's base library (kd.occ.ocbase): base of the module's form plug-ins, with
// get/set helpers over the model, F7 listener registration and propertyChanged handed on by field key.
package kd.occ.ocbase.formplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OcbaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** Set by a subclass's propertyChanged(e, key) when the base is to refresh the changed field. */
    protected boolean triggerChangeEvent;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        triggerChangeEvent = false;
        propertyChanged(e, key);
        if (triggerChangeEvent) {
            getView().updateView(key, getRowIndex(e));
        }
    }

    /** The change of one field, by its key; subclasses handle the keys they know. */
    public void propertyChanged(PropertyChangedArgs e, String key) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /** The row of the first change (0 for a header field). */
    protected int getRowIndex(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        return changeSet == null || changeSet.length == 0 ? 0 : changeSet[0].getRowIndex();
    }

    /** Registers the listener on the lookups of these reference fields. */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            BasedataEdit edit = getView().getControl(key);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    /** Whether the form holds a bill that has not been saved yet. */
    protected boolean isNewCreate() {
        Object pk = getModel().getDataEntity().getPkValue();
        return pk == null || DynamicObject.toLong(pk) == 0;
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    public void setValue(String key, Object value, boolean fireEvent) {
        setValue(key, value, -1, fireEvent);
    }

    /** Writes the value; without fireEvent no change event runs. A row of -1 means the header or current row. */
    public void setValue(String key, Object value, int row, boolean fireEvent) {
        if (!fireEvent) {
            getModel().beginInit();
        }
        try {
            if (row < 0) {
                getModel().setValue(key, value);
            } else {
                getModel().setValue(key, value, row);
            }
        } finally {
            if (!fireEvent) {
                getModel().endInit();
            }
        }
    }

    public String getStringValue(String key) {
        Object value = getValue(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public DynamicObject getF7Value(String key) {
        return (DynamicObject) getValue(key);
    }

    public Object getF7PKValue(String key) {
        DynamicObject value = getF7Value(key);
        return value == null ? null : value.getPkValue();
    }

    public DynamicObject getEntryF7Value(String entry, String key, int row) {
        return (DynamicObject) getModel().getValue(key, row);
    }

    public Object getEntryF7PKValue(String entry, String key, int row) {
        DynamicObject value = getEntryF7Value(entry, key, row);
        return value == null ? null : value.getPkValue();
    }

    /** Sets a reference of a row by the id of its record (0 clears it). */
    public void setItemValueByID(String key, Object id, int row) {
        getModel().setValue(key, id, row);
    }
}
