/*
 * Write-back handler that runs after a downstream bill is audited or unaudited. It updates the
 * source rebate pre-budget bills. The sources are reloaded by primary key, and each bill's status
 * is derived from its entry rows' rowstatus and rebateamount. Then every entry's hasbudgetamount
 * is summed into totalhasbudgetamount, and all reloaded bills are saved together in one call. When
 * a bill newly moves to status E, the rebate targets referenced by its entries are set to the
 * finished calculation status in a separate save.
 */
package kd.occ.occpic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.occpic.CalculateStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 返利预算单下推反写单据状态
 */
public class RebatePreBudget2StatementWriteBackPlugin extends AbstractWriteBackPlugIn {

    /**
     * Used both to recognise the source type and to fetch its metadata for reloading.
     */
    private static final String OCCPIC_REBATEPREBUDGET = "occpic_rebateprebudget";

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String opType = getOpType();

        //下游单据审核或反审核后，更新返利预算单
        if (OCCPIC_REBATEPREBUDGET.equals(srcSubMainType.getName())
                && ("audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType))) {

            DynamicObject[] rebatePreBudgetArray = reloadRebatePreBudgetArray(e);

            //1.更新单据状态；2.回改激励对象激励政策数据状态
            resetRebatePreBudgetBillStatus(rebatePreBudgetArray);

            //计算每单总预算金额
            calTotalHasBudgetAmount( rebatePreBudgetArray);

            // A single save persists both the new statuses and the recomputed totals on the
            // reloaded objects.
            SaveServiceHelper.save(rebatePreBudgetArray);
        }
    }

    private DynamicObject[] reloadRebatePreBudgetArray(AfterSaveSourceBillEventArgs e) {
        DynamicObject[] rebatePreBudgetArray = e.getSrcDataEntities();
        // The changes are made on copies read back by primary key with the full entity type, not
        // on the objects carried by the event.
        if (rebatePreBudgetArray != null && rebatePreBudgetArray.length > 0) {
            List<Object> pkArray = new ArrayList<>(rebatePreBudgetArray.length);
            for (DynamicObject rebatePreBudget : rebatePreBudgetArray) {
                pkArray.add(rebatePreBudget.getPkValue());
            }
            rebatePreBudgetArray = BusinessDataServiceHelper.load(pkArray.toArray(),
                    MetadataServiceHelper.getDataEntityType(OCCPIC_REBATEPREBUDGET));
        }

        return rebatePreBudgetArray;
    }

    /**
     * 汇总已预算金额
     * @param rebatePreBudgetArray 返利预算单数组
     */
    private void calTotalHasBudgetAmount(DynamicObject[] rebatePreBudgetArray) {
        for (DynamicObject rebatePreBudget : rebatePreBudgetArray) {
            // The total restarts at zero for each bill. For example, entries with hasbudgetamount
            // 100, 250 and 0 give 350.
            BigDecimal totalHasBudgetAmount = BigDecimal.ZERO;
            DynamicObjectCollection rebatePreBudgetEntryArray = rebatePreBudget.getDynamicObjectCollection("entryentity");
            for (DynamicObject rebatePreBudgetEntry : rebatePreBudgetEntryArray) {
                totalHasBudgetAmount = totalHasBudgetAmount.add(rebatePreBudgetEntry.getBigDecimal("hasbudgetamount"));
            }
            rebatePreBudget.set("totalhasbudgetamount", totalHasBudgetAmount);
        }
    }

    private void resetRebatePreBudgetBillStatus(DynamicObject[] rebatePreBudgetArray) {
        // Target ids are collected across all bills, so each target is loaded and saved only once.
        // The factor of 10 per bill only sizes the set.
        Set<Object> rebateTargetIdSet = new HashSet<>(rebatePreBudgetArray.length * 10);
        for (DynamicObject rebatePreBudget : rebatePreBudgetArray) {
            String billStatus = rebatePreBudget.getString("billstatus");
            //根据分录行状态判断单据状态
            boolean isAllAudit = true;
            boolean isAllCompleteBudget = true;


            DynamicObjectCollection rebatePreBudgetEntryArray = rebatePreBudget.getDynamicObjectCollection("entryentity");
            for (DynamicObject rebatePreBudgetEntry : rebatePreBudgetEntryArray) {
                BigDecimal rebateAmonnt = rebatePreBudgetEntry.getBigDecimal("rebateamount");
                String rowStatus = rebatePreBudgetEntry.getString("rowstatus");

                switch (rowStatus) {
                    case "C":
                        //返利金额不为零的行
                        if (rebateAmonnt != null
                                && BigDecimal.ZERO.compareTo(rebateAmonnt) != 0
                                && isAllCompleteBudget) {
                            isAllCompleteBudget = false;
                        }
                        break;
                    case "E":
                        if (isAllAudit) {
                            isAllAudit = false;
                        }
                        break;
                    case "F":
                        if (isAllAudit) {
                            isAllAudit = false;
                        }
                        if (isAllCompleteBudget) {
                            isAllCompleteBudget = false;
                        }
                        break;
                }
            }

            //更新单据状态
            if (isAllAudit) {
                if (!"C".equals(billStatus)) {
                    rebatePreBudget.set("billstatus", "C");
                }
            } else if (isAllCompleteBudget) {
                // Targets are collected only when a bill moves into E. A bill that is already E
                // does not queue its targets again.
                if (!"E".equals(billStatus)) {
                    rebatePreBudget.set("billstatus", "E");
                    for (DynamicObject rebatePreBudgetEntry : rebatePreBudgetEntryArray) {
                        // Every entry's repolicytarget id is added, whatever that row's status.
                        rebateTargetIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(rebatePreBudgetEntry, "repolicytarget"));
                    }
                }
            } else {
                if (!"F".equals(billStatus)) {
                    rebatePreBudget.set("billstatus", "F");
                }
            }
        }

        //更新激励对象计算状态为计算结束
        if (!CollectionUtils.isEmpty(rebateTargetIdSet)) {
            QFilter qf = new QFilter("id", "in", rebateTargetIdSet);
            // Only calculatestatus is loaded, and only for targets not yet finished, so the save
            // touches just the rows that actually change.
            qf.and("calculatestatus", "!=", CalculateStatus.JISUANJIESHU.toString());
            DynamicObject[] rebateTargetArray = BusinessDataServiceHelper.load("occpic_rebatetarget",
                    "calculatestatus", qf.toArray());
            if (rebateTargetArray != null && rebateTargetArray.length > 0) {
                for (DynamicObject rebateTarget : rebateTargetArray) {
                    rebateTarget.set("calculatestatus", CalculateStatus.JISUANJIESHU.toString());
                }
                SaveServiceHelper.save(rebateTargetArray);
            }
        }
    }
}
