/*
 * Drives a dialog that lets a user pick settlement periods for rebate policies and then generate
 * targets for only those periods. On creation it copies the caller's parameters (policy ids,
 * settlement period, start and end time) into the model. It then fills the entry grid with one row
 * per period returned by RebateHelper. Changing the generation type or count rebuilds the grid
 * through generateSettlePeriod, which derives a date window and lists the periods inside it. If
 * that window leaves the stored start–end range, the edit is reverted instead. The dook operation
 * writes the chosen period keys onto the policies and then runs their pushandsave operation.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.occpic.business.rebate.RebateHelper;
import kd.occ.occpic.common.pojo.SettlePeriod;

public class CustomPushTargetPlugin extends OcbaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // These custom parameters come from whoever opened the form; starttime and endtime arrive
        // as strings and are parsed to Date by DateUtil.getDateFormat.
        String settperiod = CommonUtils.getStringCustomParamValue(this.getView(), "settperiod");// 结算周期
        // 政策
        dataEntity.set("policyidsformatestring", CommonUtils.getStringCustomParamValue(this.getView(), "policyidsformatestring"));
        // 结算周期
        dataEntity.set("settperiod", settperiod);
        // 开始时间
        Date startTime = DateUtil.getDateFormat(CommonUtils.getStringCustomParamValue(this.getView(), "starttime"));
        dataEntity.set("starttime", startTime);
        // 结束时间
        Date endTime = DateUtil.getDateFormat(CommonUtils.getStringCustomParamValue(this.getView(), "endtime"));
        dataEntity.set("endtime", endTime);

        // 生成类型 D：指定时间, C：结束日期往前推, B:生效日期往后推, A：当前时间前后推;
        dataEntity.set("generatetype", "D");

        // With type D preset, the first grid covers the whole stored start–end window, one row per
        // map entry; the key column is what doOk later reads from the selected rows, and an empty
        // map leaves the grid empty.
        Map<String, SettlePeriod> settlePeriodMap = RebateHelper.getSettlePeriodMap(settperiod, startTime, endTime, null);
        if (!CollectionUtils.isEmpty(settlePeriodMap)) {
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entry");
            for (Map.Entry<String, SettlePeriod> settlePeriodEntry : settlePeriodMap.entrySet()) {
                SettlePeriod settlePeriod = settlePeriodEntry.getValue();
                DynamicObject row = entryCol.addNew();
                row.set("splitsettperiod", settlePeriod.getName());
                row.set("begindate", settlePeriod.getBeginDate());
                row.set("enddate", settlePeriod.getEndDate());
                row.set("key", settlePeriodEntry.getKey());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
        // There is no break here, so a type change resets the count to 0, empties the grid and
        // falls through to regenerate: under type D that rebuilds the full window, under types A,
        // B and C a count of 0 generates nothing until the user enters one.
        case "generatetype":
            // 生成周期修改后，重新计算
            this.setValue("generatesize", 0);
            // delete all
            this.getModel().deleteEntryData("entry");
        case "generatesize":
            generateSettlePeriod(e);
            break;
        default:
            break;
        }
    }

    private void generateSettlePeriod(PropertyChangedArgs e) {
        String settperiod = this.getStringValue("settperiod");// 结算周期
        String generateType = this.getStringValue("generatetype");
        int generateSize = (int)this.getValue("generatesize");

        // Regenerates only for consistent input: type D ignores the count and needs it at 0, while
        // the other types need a positive count.
        if ((generateSize == 0 && "D".equals(generateType)) || (generateSize > 0 && !"D".equals(generateType))) {

            Date startTime = null;
            Date endTime = null;
            switch (generateType) {
            case "D":
                startTime = (Date)this.getValue("starttime");
                endTime = (Date)this.getValue("endtime");
                break;
            // The count includes the end's own period. Example: count 3 becomes 2, endtime is
            // kept, and calStartTime moves back two periods and snaps to that period's first day,
            // so three periods result.
            case "C":
                generateSize = generateSize - 1;
                endTime = (Date)this.getValue("endtime");
                startTime = calStartTime(endTime, settperiod, generateSize);
                break;
            // Same counting as type C but forward from starttime, with calEndTime snapping to the
            // last day of the period reached.
            case "B":
                generateSize = generateSize - 1;
                startTime = (Date)this.getValue("starttime");
                endTime = calEndTime(startTime, settperiod, generateSize);
                break;
            // Type A keeps the full count on both sides, so the window runs from count periods
            // before today to count periods after it.
            case "A":
                Date now = DateUtil.getNowDate();
                startTime = calStartTime(now, settperiod, generateSize);
                endTime = calEndTime(now, settperiod, generateSize);
                break;
            default:
                break;
            }

            // An end is null when calStartTime or calEndTime rejected it as outside the stored
            // range, or when type D has no stored date.
            if (startTime != null && endTime != null) {
                Map<String, SettlePeriod> settlePeriodMap = RebateHelper.getSettlePeriodMap(settperiod, startTime, endTime, null);
                if (!CollectionUtils.isEmpty(settlePeriodMap)) {
                    // The grid is cleared only when new periods were found, so an empty result
                    // keeps the existing rows; updateView redraws the entry after these direct
                    // collection edits.
                    DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
                    entryCol.clear();
                    for (Map.Entry<String, SettlePeriod> settlePeriodEntry : settlePeriodMap.entrySet()) {
                        SettlePeriod settlePeriod = settlePeriodEntry.getValue();
                        DynamicObject row = entryCol.addNew();
                        row.set("splitsettperiod", settlePeriod.getName());
                        row.set("begindate", settlePeriod.getBeginDate());
                        row.set("enddate", settlePeriod.getEndDate());
                        row.set("key", settlePeriodEntry.getKey());
                    }
                    this.getView().updateView("entry");
                }

            } else {
                // Puts the changed field back to its previous value from the change set, so the
                // count or type the user sees matches the grid that is still shown.
                this.setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                this.getView()
                    .showMessage(ResManager.loadKDString("生成周期不在有效期内，请调整周期生成方式，周期生成数量再试。", "CustomPushTargetPlugin_4",
                        "occ-occpic-formplugin", new Object[0]));

            }

        }
    }

    /**
     * 确定生效开始时间
     * 
     * @param date
     * @param settperiod
     * @param generateSize
     */
    private Date calStartTime(Date date, String settperiod, int generateSize) {

        // 按结算周期往前推 generateSize 个周期
        Date startTime = RebateHelper.calAddDateForSettlePeriod(settperiod, date, -generateSize);
        // 调整为第一天
        startTime = RebateHelper.calFistDayForSettlePeriod(settperiod, startTime);
        // 开始时间超出有效期开始时间，不考虑
        if (DateUtil.dayDiff(startTime, (Date)this.getValue("starttime")) >= 0) {
            // The result is null, rejecting the window, when DateUtil.dayDiff from the computed
            // start to the form's starttime is negative.
            return startTime;
        } else {
            return null;
        }

    }

    /**
     * Mirrors calStartTime: moves the date forward by generateSize periods, snaps to the period's
     * last day, and returns null when DateUtil.dayDiff from that end to the form's endtime is
     * positive.
     */
    private Date calEndTime(Date date, String settperiod, int generateSize) {

        // 按结算周期往后推 generateSize 个周期
        Date endTime = RebateHelper.calAddDateForSettlePeriod(settperiod, date, generateSize);
        // 调整为最后一天
        endTime = RebateHelper.calLastDayForSettlePeriod(settperiod, endTime);

        // 结束时间超出有效期结束时间，不考虑
        if (DateUtil.dayDiff(endTime, (Date)this.getValue("endtime")) <= 0) {
            return endTime;
        } else {
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // Only the dook operation is handled, and only once the platform has finished running it.
        switch (key) {
            case "dook":
                doOk();
                break;
            default:
                break;
        }

    }

    private void doOk() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entry");
        // Selected rows are positions in the entry grid; with none selected an error shows and
        // nothing is written to the policies.
        int[] selectRowArray = entryGrid.getEntryState().getSelectedRows();
        if (selectRowArray == null || selectRowArray.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择生成周期。", "CustomPushTargetPlugin_6", "occ-occpic-formplugin", new Object[0]));
            return;
        }
        // 选择后调用目标生成调用
        List<String> keyList = new ArrayList<>(selectRowArray.length);
        for (int selectRow : selectRowArray) {
            // 取选中行的周期标识
            keyList.add(this.getModel().getEntryRowEntity("entry", selectRow).getString("key"));
        }

        // 生成参数格式
        String customDateRange = RebateHelper.formateCusomDateRange(keyList.stream().toArray(String[]::new));
        // The chosen keys are formatted into one range string and stored on every listed policy
        // before pushandsave runs on those same ids, so the push works from the updated policies.
        Object[] policyIdArray = RebateHelper.parsePolicyIdArray(this.getStringValue("policyidsformatestring"));
        // 更新自定义参数，传生效待生成目标
        RebateHelper.updateRebatePolicy(policyIdArray, customDateRange);
        // 生成目标

        OperationResult result = OperationServiceHelper.executeOperate("pushandsave", "occpic_rebatepolicy", policyIdArray,
            CommonUtils.getOperateOption());
        // A failed push generated no targets, so the form stays open for another try.
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("指定周期生成目标失败。", "CustomPushTargetPlugin_7", "occ-occpic-formplugin", new Object[0]));
            return;
        }

        this.getView()
            .showMessage(
                ResManager.loadKDString("指定周期生成目标操作完成，请通过下查操作查看生成的目标。", "CustomPushTargetPlugin_5", "occ-occpic-formplugin",
                    new Object[0]));
        // The dialog closes only after a successful push, and the message points the user to
        // drill-down to see the generated targets.
        this.getView().close();

    }

}
