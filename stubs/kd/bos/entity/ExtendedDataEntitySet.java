// Stand-in of the host platform: the bills a conversion produced, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return extDataEntityMap.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }
}
