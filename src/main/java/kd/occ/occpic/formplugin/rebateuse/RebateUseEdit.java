/*
 * Fills the header's customer and currency when a channel is chosen, or only the currency when the
 * customer is changed and no channel is set. It also fills each entry row's account from a
 * bill-type parameter, both for rows present when a new bill is first bound and for rows added
 * later. Both account paths read the parameter through getBillTypeParamValue, which depends on the
 * bill type currently on the model.
 */
package kd.occ.occpic.formplugin.rebateuse;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * @Description 返利使用申请编辑页
 */
public class RebateUseEdit extends OcbaseFormPlugin {

    /**
     * Parameter form that is read, together with the entity "occpic_rebateuse" and the bill type
     * id, to look up the account default.
     */
    public static final String OCCPIC_REBATEUSE_BTPARAM = "occpic_rebateuse_btparam";

    public static final String OCCPIC_REBATEUSE_BTPARAM_ACCOUNT = "account";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        switch (key){
            case "channel":
                //渠道带出客户和币别
                DynamicObject channel = (DynamicObject)getModel().getValue("channel");
                DynamicObject customer = DynamicObjectUtils.getDynamicObject(channel, "customer");
                DynamicObject currency = DynamicObjectUtils.getDynamicObject(channel, "currency");
                //设置不触发其他字段的修改事件（默认手动修改客户才会带出币别）
                getModel().beginInit();
                getModel().setValue("customer", customer);
                getModel().setValue("currency", currency);
                getModel().endInit();
                //更新页面
                getView().updateView("customer");
                getView().updateView("currency");
                break;
            case "customer":
                //手动修改客户时，带出默认币别
                Object ochannel = getModel().getValue("channel");
                if (ochannel == null) {//手动修改客户（而不是选择渠道带出客户时才需要带出币别）
                    DynamicObject newCustomer = (DynamicObject)getModel().getValue("customer");
                    // With no channel set, the currency follows the new customer's settlementcyid.
                    // With a channel set, the currency already taken from that channel is left
                    // unchanged.
                    DynamicObject settlementcy = DynamicObjectUtils.getDynamicObject(newCustomer, "settlementcyid");
                    getModel().setValue("currency", settlementcy);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This runs only for new bills, so accounts already stored on existing bills are never
        // overwritten on load.
        if (isNewCreate()) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entity)) {
                // The parameter is read once and the same account is assigned to every existing
                // row. The rows are written directly on their data objects, so the entry grid is
                // refreshed afterwards.
                DynamicObject billTypeParam = (DynamicObject) this.getBillTypeParamValue(OCCPIC_REBATEUSE_BTPARAM_ACCOUNT);
                for (DynamicObject entry : entity) {
                    entry.set("account", billTypeParam);
                }
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if(StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            // The parameter is looked up on each add, so new rows take the account of the bill
            // type selected at that moment.
            DynamicObject billTypeParam = (DynamicObject) this.getBillTypeParamValue(OCCPIC_REBATEUSE_BTPARAM_ACCOUNT);
            //获取新增的行
            RowDataEntity[] rowDataEntity = e.getRowDataEntities();
            if (rowDataEntity != null && rowDataEntity.length > 0) {
                for (RowDataEntity rowData : rowDataEntity) {
                    // The row index directs each write to its own newly added row, leaving the
                    // other rows untouched.
                    this.setValue("account", billTypeParam, rowData.getRowIndex()); //从单据类型参数取账户
                }
            }
        }
    }

    /**
     * Takes the primary key of the selected bill type and returns the named field from the
     * OCCPIC_REBATEUSE_BTPARAM form. Callers cast the result to DynamicObject.
     */
    private Object getBillTypeParamValue(String param) {
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        return BillTypeParameterHelper.getBillTypeParameterValue(
                "occpic_rebateuse", OCCPIC_REBATEUSE_BTPARAM, billTypeId, param);
    }

}
