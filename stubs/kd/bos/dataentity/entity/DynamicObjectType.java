// Stand-in of the host platform: an entity (or entry row) type; its properties come from form metadata,
// a type without metadata ("free") takes any property.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final DynamicObjectType parent;
    private final boolean free;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null, true);
    }

    public DynamicObjectType(String name, DynamicObjectType parent, boolean free) {
        this.name = name;
        this.parent = parent;
        this.free = free;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public boolean isFree() {
        return free;
    }

    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty addProperty(IDataEntityProperty property) {
        properties.put(property.getName().toLowerCase(), property);
        return property;
    }

    /** The main type that this (row) type belongs to. */
    public DynamicObjectType getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    @Override
    public String toString() {
        return name;
    }
}
