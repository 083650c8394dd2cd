/*
 * Before a batch import saves, each imported bill gets its "areadept" and "office" references
 * resolved by number against region-org records. Level "01" records are used for "areadept" and
 * level "02" records for "office", and the chosen record's id is written into that row's JSON.
 * save walks the rows and calls setData on each one. It logs and removes any row for which setData
 * returns a non-blank message, then passes the remaining rows to the base save.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class RbSatementImportPlugin extends BatchImportPlugin {

    //区域组织PC
    public static final String OCDBD_REGIONORG = "ocdbd_regionorg";
    //组织层级PC
    public static final String OCDBD_ORGLEVEL = "ocdbd_orglevel";

    /**
     * Returns true unconditionally, so the base import plugin's force-batch check is always on for
     * this import.
     */
    protected boolean isForceBatch(){
        return true;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An explicit iterator is used so rejected rows can be removed from the list during the
        // loop; removing through a for-each would throw ConcurrentModificationException.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            String validMsg = setData(data);
            if (StringUtils.isNotBlank(validMsg)) {
                // The failure is logged against the row's start index in the import file.
                logger.log(data.getStartIndex(), validMsg).fail();
                iterator.remove();
            }
        }
        // Only rows still left in the list reach the base save.
        return super.save(rowdatas, logger);
    }

    private String setData(ImportBillData billdata) {
        JSONObject data = billdata.getData();
        //区域部门（层级01）
        if (data.getJSONObject("areadept")!=null){
            String regionnum = data.getJSONObject("areadept").getString("number");
            // When the number is blank, "areadept" is left exactly as it was imported.
            if (kd.occ.ocbase.common.util.StringUtils.isNotNull(regionnum)){
                DynamicObjectCollection regions = QueryServiceHelper.query(
                        OCDBD_REGIONORG,
                        "orglevel,id",
                        new QFilter("number", "=", regionnum).toArray());
                String regionid = null;
                if (!regions.isEmpty()) {
                    // Several region orgs can share one number, and the last one whose level
                    // number is "01" wins. For example, if number R1 matches records at levels
                    // "02" and "01", the "01" record's id is used.
                    for (DynamicObject region : regions){
                        // Each matched record triggers one more load of its org level record, just
                        // to read the level's number.
                        String level = BusinessDataServiceHelper.loadSingle(
                                region.get("orglevel"),
                                OCDBD_ORGLEVEL).getString("number");
                        if (null!=level){
                            if (level.equals("01")){
                                regionid = region.getString("id");
                            }
                        }
                    }
                    // Without a level-01 match, no id is written, and the imported "areadept"
                    // object stays unchanged.
                    if (null!=regionid&&!regionid.isEmpty()){
                        JSONObject region = data.getJSONObject("areadept");
                        region.put("id",regionid);
                    }
                }
            }
        }
        //代表处（层级02）
        if (data.getJSONObject("office")!=null){
            // Same resolution as above, but for "office" and level "02".
            String repofficenum = data.getJSONObject("office").getString("number");
            if (kd.occ.ocbase.common.util.StringUtils.isNotNull(repofficenum)){
                DynamicObjectCollection repoffices = QueryServiceHelper.query(
                        OCDBD_REGIONORG,
                        "orglevel,id",
                        new QFilter("number", "=", repofficenum).toArray());
                String repofficeid = null;
                if (!repoffices.isEmpty()) {
                    for (DynamicObject repoffice : repoffices){
                        String level = BusinessDataServiceHelper.loadSingle(
                                repoffice.get("orglevel"),
                                OCDBD_ORGLEVEL).getString("number");
                        if (null!=level){
                            // As with the region, the last matching level-02 record overwrites any
                            // earlier match.
                            if (level.equals("02")){
                                repofficeid = repoffice.getString("id");
                            }
                        }
                    }
                    if (null!=repofficeid&&!repofficeid.isEmpty()){
                        JSONObject office = data.getJSONObject("office");
                        office.put("id",repofficeid);
                    }
                }
            }
        }
        // Returns null, so no row is rejected because of the lookups above.
        return null;
    }
}
