/*
 * List plugin for rebate bills. Unless the list is opened as a lookup, rows are limited to owners
 * the user is authorized for, and the owner filter picker is narrowed the same way. Before an
 * operation runs, beforeDoOperation checks the selection: the two settlement operations and the
 * drill-down each need exactly one row, and the outbound operation is always cancelled. After a
 * settlement succeeds the list refreshes. A drill-down reads the bill's settlement type and opens
 * the matching detail list.
 */
package kd.occ.occpic.formplugin.rebatebill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.template.BeForeF7Template;
import kd.occ.occpic.formplugin.RebateBaseList;

public class RebateBillList extends RebateBaseList {
    /**
     * These operation keys are shared by beforeDoOperation and afterDoOperation.
     */
    private static final String OP_TO_ADVANCE_ACT = "toadvanceact";
    private static final String OP_TO_REBATE_ACT = "torebateact";
    private static final String OP_TO_OUT = "toout";
    private static final String OP_DOWN_VIEW = "downview";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // The owner filter's combo items are built on the owner.name field.
        initAuthoriedOwnerFilterComboItem(e, "owner.name");
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Lookup mode skips the owner restriction. Otherwise an "in" filter over the authorized
        // channels is added only when no owner.id filter exists yet. A user's own owner.id filter
        // is kept as it is and is not combined with the authorized set.
        if (!this.isLookup()) {
            List<QFilter> fs = e.getQFilters();
            Map<String, QFilter> fsMap = filter2Map(fs);
            String key = "owner.id";
            if (!fsMap.containsKey(key)) {
                fs.add(new QFilter(key, "in", CUserHelper.getAuthorizedChannelFilter()));
            }
        }
    }


    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        switch (key) {
            case "owner.id":
                // Only the owner.id filter picker is narrowed. Other filter fields fall through
                // unchanged.
                BeForeF7Template.beforeListAuthorizedOwnerF7(e, this);
                break;
        }
    }

    protected boolean isNeedCahceOwner() {
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        switch (key) {
            case OP_TO_ADVANCE_ACT:
            case OP_TO_REBATE_ACT:
            case OP_TO_OUT:
                OperationResult re = e.getOperationResult();
                // The list refreshes only on success, so a failed settlement leaves the list as it
                // was shown.
                if (re.isSuccess()) {
                    this.getListView().refresh();
                }
                break;
            case OP_DOWN_VIEW:
                afterDownView(e);
                break;
        }
    }

    private void afterDownView(AfterDoOperationEventArgs e) {
        // Taking ids[0] relies on beforeDownView having cancelled the operation unless exactly one
        // row was selected.
        Object[] ids = this.getSelectIds();
        QFilter fs = new QFilter("id", "=", ids[0]);
        String cols = F7Utils.getSelectCols("settmenttype", "id");
        // Only id and settmenttype are queried. A null result means the bill no longer exists, so
        // a tip is shown instead.
        DynamicObject bill = QueryServiceHelper.queryOne("occpic_rebatebill", cols, fs.toArray());

        if (bill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据已不存在，请刷新试试",
                    "RebateBillList_0", "occ-occpic-formplugin", new Object[0]));
            return;
        }
        Object billId = bill.get("id");
        String type = bill.getString("settmenttype");
        // Settlement type "1" has nothing to drill into, "3" opens the receiving list, "4" only
        // shows a message, and "2" opens the account detail list. Any other value is put into the
        // %1$s placeholder of the error tip. For example, a type of 5 shows 5 inside the brackets.
        if ("1".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("待兑付的单据没有下查数据",
                    "RebateBillList_1", "occ-occpic-formplugin", new Object[0]));

        } else if ("3".equals(type)) {//预存
            this.showAdvanceDetailList(billId);
        } else if ("4".equals(type)) {
            this.getView().showMessage(ResManager.loadKDString("下查出库单功能暂未实现，请关注后续更新",
                    "RebateBillList_2", "occ-occpic-formplugin", new Object[0]));
            return;

        } else if ("2".equals(type)) {//返利
            this.showRebateDetailList(billId);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("数据异常：非法的兑付方式【%1$s】",
                    "RebateBillList_3", "occ-occpic-formplugin", new Object[0]), type));
        }


    }

    private void showRebateDetailList(Object sourceBillId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ocdbd_account_detail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill id is passed as a string under sourcebillid, and this bill's form id is passed
        // under frompage.
        parameter.setCustomParam("sourcebillid", sourceBillId.toString());
        parameter.setCustomParam("frompage", "occpic_rebatebill");
        this.getView().showForm(parameter);


    }

    private void showAdvanceDetailList(Object sourceBillId) {

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bbc_recevingbill4rebate");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The receiving list gets the bill id as a string under orderid.
        parameter.setCustomParam("orderid", sourceBillId.toString());
        this.getView().showForm(parameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The base class checks run first, then the checks for each operation key.
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case OP_TO_ADVANCE_ACT:
                beforeToAdvanceACT(e);
                break;
            case OP_TO_REBATE_ACT:
                beforeToRebateACT(e);
                break;
            case OP_TO_OUT:
                beforeToOut(e);
                break;
            case OP_DOWN_VIEW:
                beforeDownView(e);
                break;
        }
    }

    private void beforeDownView(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection rows = e.getListSelectedData();
        // Selecting zero rows or more than one row cancels the drill-down before afterDownView can
        // read the selection.
        if (rows.size() != 1) {
            e.setCancel(true);
            this.getListView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行操作",
                    "RebateBillList_4", "occ-occpic-formplugin", new Object[0]));
            return;
        }
    }

    private void beforeToOut(BeforeDoOperationEventArgs e) {
        // The outbound operation is always cancelled, so it never runs and its refresh branch in
        // afterDoOperation is not reached.
        e.setCancel(true);
        this.getListView().showTipNotification(ResManager.loadKDString("功能暂未实现",
                "RebateBillList_5", "occ-occpic-formplugin", new Object[0]));
    }


    /**
     * Both settlement operations share this check. It shows the batch-settlement message even when
     * no row is selected.
     */
    private void checkSingleSelect(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection rows = e.getListSelectedData();
        if (rows.size() != 1) {
            e.setCancel(true);
            this.getListView().showTipNotification(ResManager.loadKDString("暂不支持批量结算",
                    "RebateBillList_6", "occ-occpic-formplugin", new Object[0]));
            return;
        }
    }

    private void beforeToRebateACT(BeforeDoOperationEventArgs e) {
        checkSingleSelect(e);


    }

    private void beforeToAdvanceACT(BeforeDoOperationEventArgs e) {
        checkSingleSelect(e);
    }

}
