// Stand-in of the host platform: base of bill conversion plug-ins. Conversion rules are not rebuilt: the caller hands over the target
// bills that the rules made, the plug-in's afterConvert runs over them and what it leaves is stored.
package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AbstractConvertPlugIn {

    private BillEntityType tgtMainType;

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }

    /** Runs the conversion's plug-in part over the target bills and stores the bills it leaves. */
    public DynamicObject[] convert(String targetEntity, DynamicObject... targets) {
        tgtMainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            entities.add(new ExtendedDataEntity(targets[i], i, 0));
        }
        set.AddExtendedDataEntities(targetEntity, entities);
        afterConvert(new AfterConvertEventArgs(set));
        DynamicObject[] result = java.util.Arrays.stream(set.FindByEntityKey(targetEntity))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(result);
        return result;
    }
}
