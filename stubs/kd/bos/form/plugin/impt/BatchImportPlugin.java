// Stand-in of the host platform: a batch import of bills from JSON rows; save builds the bills of the
// entity from the rows and stores them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {

    private String entity;

    protected boolean isForceBatch() {
        return false;
    }

    /** Runs an import of the rows into the entity, as the host does; the logger holds the failed rows. */
    public ApiResult importData(String entity, List<JSONObject> rows, ImportLogger logger) {
        this.entity = entity;
        List<ImportBillData> rowdatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            rowdatas.add(new ImportBillData(i, rows.get(i)));
        }
        return save(rowdatas, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            ImportBillData.fill(bill, rowdata.getData());
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return ApiResult.success(bills.stream().map(DynamicObject::getPkValue).toArray());
    }
}
