// Stand-in of the host platform: a property of an entity type (field, reference, entry) as read from form metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * A concrete class in this stub, whereas the platform's IDataEntityProperty is an interface that
 * its field property types implement.
 */
public class IDataEntityProperty {

    public enum Kind { TEXT, COMBO, DECIMAL, INTEGER, LONG, BOOLEAN, DATE, REF, MREF, ENTRY }

    private final String name;
    private final Kind kind;
    private final DynamicObjectType parent;
    private String refEntity;
    private Object defaultValue;
    private DynamicObjectType itemType;
    private int defaultRows;
    private java.util.List<String> comboValues = new java.util.ArrayList<>();

    public IDataEntityProperty(String name, Kind kind, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /** The type that holds this property: the bill's type for a header field, the row type for an entry field. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Row type of an entry, or the row type of a multi-select reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public java.util.List<String> getComboValues() {
        return comboValues;
    }
}
