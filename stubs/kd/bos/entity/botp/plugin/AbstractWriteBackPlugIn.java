// Stand-in of the host platform: base of write-back plug-ins. The caller hands over the source bills and the target bill's operation;
// the source bills are stored and the plug-in's afterSaveSourceBill runs over them.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AbstractWriteBackPlugIn {

    private String opType;

    public String getOpType() {
        return opType;
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    /** Runs the write-back of the target bill's operation onto the source bills. */
    public void writeBack(String opType, String sourceEntity, DynamicObject... sources) {
        this.opType = opType;
        SaveServiceHelper.save(sources);
        afterSaveSourceBill(new AfterSaveSourceBillEventArgs(MetadataServiceHelper.getDataEntityType(sourceEntity), sources));
    }
}
