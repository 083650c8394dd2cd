// Stand-in of the host platform: the main type of a bill or base data entity, with what its form
// metadata says of its list (columns, common filters) and its operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> allProperties = new LinkedHashMap<>();
    private final List<String> listColumns = new ArrayList<>();
    private final List<String> listFilters = new ArrayList<>();
    private final Map<String, String[]> operations = new HashMap<>();

    public BillEntityType(String name, boolean free) {
        super(name, null, free);
    }

    /** Every field of the bill, its entries and sub-entries, by lower-case name. */
    public Map<String, IDataEntityProperty> getAllProperties() {
        return allProperties;
    }

    public IDataEntityProperty findProperty(String name) {
        return allProperties.get(name.toLowerCase());
    }

    public List<String> getListColumns() {
        return listColumns;
    }

    public List<String> getListFilters() {
        return listFilters;
    }

    public Map<String, String[]> getOperations() {
        return operations;
    }
}
