// Replacement of the vendor's base library (kd.occ.ocbase): loading records by key and the fixed units of a material.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Store queries used by several plug-ins.
 *
 * <p>Units of a material other than its base unit are rows of entity {@code bd_multimeasureunit}:
 * {@code material} (ref bd_material), {@code measureunit} (ref bd_measureunits) and
 * {@code converttype} (combo, "1" = fixed conversion).
 */
public final class QueryUtil {

    /** Entity holding the conversions of a material's units. */
    public static final String MULTI_MEASURE_UNIT = "bd_multimeasureunit";

    private QueryUtil() {
    }

    /**
     * The whole records of {@code entity} with the given primary keys, in the order of the keys
     * (keys not in the store are left out). {@code props} names the fields the caller reads; whole
     * records are returned anyway.
     */
    public static DynamicObject[] loadArray(Object[] pks, String entity, String[] props) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        List<Object> keys = new ArrayList<>(Arrays.asList(pks));
        keys.removeIf(Objects::isNull);
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<String> cols = new LinkedHashSet<>();
        cols.add("id");
        if (props != null) {
            for (String prop : props) {
                if (StringUtils.isNotNull(prop)) {
                    cols.add(prop.trim());
                }
            }
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entity, String.join(",", cols),
                new QFilter[] {new QFilter("id", "in", keys)});
        if (loaded == null || loaded.length == 0) {
            return new DynamicObject[0];
        }
        Map<Long, DynamicObject> byId = new HashMap<>(loaded.length);
        for (DynamicObject record : loaded) {
            byId.put(DynamicObjectUtils.getPkValue(record), record);
        }
        List<DynamicObject> result = new ArrayList<>(loaded.length);
        Set<Long> seen = new LinkedHashSet<>();
        for (Object key : keys) {
            long id = DynamicObjectUtils.toLong(key);
            DynamicObject record = byId.get(id);
            if (record != null && seen.add(id)) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The units of material {@code materialId} whose conversion type is {@code type} ("1" =
     * fixed): the base unit first (it converts to itself at a fixed rate; left out when 0), then
     * the {@code measureunit} of every {@code bd_multimeasureunit} row of the material with
     * {@code converttype} = type, without repeats. Empty for material 0.
     */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String type) {
        Set<Long> unitIds = new LinkedHashSet<>();
        if (materialId <= 0L) {
            return new ArrayList<>(unitIds);
        }
        if (baseUnitId > 0L) {
            unitIds.add(baseUnitId);
        }
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and(new QFilter("converttype", "=", type));
        DynamicObjectCollection rows = QueryServiceHelper.query(MULTI_MEASURE_UNIT, "id,measureunit",
                new QFilter[] {filter});
        if (rows != null) {
            for (DynamicObject row : rows) {
                long unitId = row.getLong("measureunit");
                if (unitId > 0L) {
                    unitIds.add(unitId);
                }
            }
        }
        return new ArrayList<>(unitIds);
    }
}
