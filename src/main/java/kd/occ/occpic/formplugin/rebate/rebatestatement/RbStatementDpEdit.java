/*
 * Edit form plugin for a rebate statement. On a new bill it sets rebate type "B" and the sale
 * channel to the logged-in ordering channel. If that channel is found, the org is set to the
 * channel's sale org. It then copies the header channel and that channel's customer into every
 * detail row. It also limits the "iteminfo" F7 picker with an item filter.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class RbStatementDpEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeF7Select would not be called for "iteminfo".
        addF7Listener(this, "iteminfo");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("rebatetype", "B");
        getModel().setValue("salechannel",B2BUserHelper.getLoginChannelId());
        // The value is read back after being set, so the model's loaded channel object supplies
        // the sale org. If the value is null, the org is left unset.
        DynamicObject saleChannel = (DynamicObject) getModel().getValue("salechannel");
        if(saleChannel != null){
            this.setValue("org", saleChannel.getLong("saleorg.id"));
        }
        // Detail rows are filled before the base afterCreateNewData runs.
        setFieldValue();
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Only "iteminfo" gets an extra filter, and pickers for other fields open unchanged.
        switch (propName) {
            case "iteminfo":
                F7Utils.addF7Filter(evt, ItemBusinessHelper.getDpItemFilter());
                break;
        }

    }

    /**
     * 将当前渠道及其客户写入所有明细行
     */
    private void setFieldValue(){
        DynamicObject channel = (DynamicObject) getModel().getValue("channel");
        DynamicObject customer = DynamicObjectUtils.getDynamicObject(channel, "customer");
        // "benefitcustomer" receives the channel itself, and "echncustomer" receives the channel's
        // customer.
        updateEntryFieldValue("benefitcustomer", channel);
        updateEntryFieldValue("echncustomer", customer);
    }

    private void updateEntryFieldValue(String entryField,Object entryValue){
        //获取明细实体
        DynamicObjectCollection entity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // When the entry collection is empty, this loop writes nothing.
        for (DynamicObject entry : entity) {
            entry.set(entryField,entryValue);
        }
    }

}
