/*
 * Form plugin for the rebate bill edit page. It gives new bills a default owner and account type,
 * and it sets toolbar buttons by bill status and detail columns by rebate type after each data
 * bind. Owner, customer and rebate type edits reset the detail entry. Item and amount edits clear
 * each other on the same row. Date edits that would put the expiry date before the effective date
 * are rolled back. F7 pickers are registered in initialize, and beforeF7Select hands each one to a
 * shared template that filters its choices.
 */
package kd.occ.occpic.formplugin.rebatebill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.formplugin.template.BeForeF7Template;
import kd.occ.ocbase.formplugin.template.FormTemplate;
import kd.occ.occpic.formplugin.RebateBaseEdit;

public class RebateBillEdit extends RebateBaseEdit implements BeforeF7SelectListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Bills created by import skip these defaults, so only bills created on the page get the
        // default owner and account type.
        if (!this.isFromImport()) {
            this.initPageDefaultValues();
        }
    }

    private void initPageDefaultValues() {

        FormTemplate.initDefaultOwner(this);
        FormTemplate.initAccountType(this, "accounttype");
    }

    @Override
    public void afterBindData(EventObject e) {

        // Both run on every bind, so the toolbar and the visible columns follow the loaded bill's
        // status and rebate type.
        reSetBtnVisable();
        reSetColsVisable();

    }

    private void reSetBtnVisable() {
        String status = getStringValue("billstatus");
        // Status D shows only new, toaccount and close. Status E is the same but also hides
        // toaccount. Any other status leaves the toolbar as the form defines it.
        if ("D".equals(status)) {
            setDisVisible(new String[]{"bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "saveandnew", "bar_more",});
            setVisible(new String[]{"bar_new", "toaccount", "bar_close"});

        } else if ("E".equals(status)) {
            setDisVisible(new String[]{"bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "saveandnew", "bar_more", "toaccount"});
            setVisible(new String[]{"bar_new", "bar_close"});


        }
    }

    public void initialize() {
        // The attrvalue key is registered here, but beforeF7Select adds no filter for it.
        addF7Listener(this, new String[]{"owner", "customer", "item", "attrvalue", "unit", "saler", "accounttype"});
    }

    public void propertyChanged(PropertyChangedArgs e, String key) {
        // The row index is worked out once for every branch. The header keys owner, customer and
        // rebatetype never use it, and the date handlers work it out again themselves.
        int index = getRowIndex(e);
        switch (key) {
            case "owner":
                ownerChanged(e);
                break;
            case "customer":
                customerChanged(e);
                break;
            case "item":
                itemChanged(e, index);
                break;
            case "amount":
                amountChanged(e, index);
                break;
            case "rebatetype":
                rebateTypeChanged(e);
                break;
            case "fromdate":
                fromDateChanged(e);
                break;
            case "todate":
                toDateChanged(e);
                break;
            default:
                // Any key not listed above sets the inherited triggerChangeEvent flag to true. The
                // listed keys leave that flag unchanged.
                triggerChangeEvent = true;
        }
    }

    private void toDateChanged(PropertyChangedArgs e) {
        int index = this.getRowIndex(e);
        DynamicObject row = getModel().getEntryRowEntity("detail", index);
        Date toDate = row.getDate("todate");
        // The check runs only when both dates are filled, so a null on either side is accepted.
        // Because before() is strict, equal dates also pass. Example: with fromdate on the 10th,
        // setting todate to the 5th puts back the old value from the change set and shows the tip.
        if (toDate != null) {
            Date fromDate = row.getDate("fromdate");
            if (fromDate != null) {
                if (toDate.before(fromDate)) {
                    this.setValue("todate", e.getChangeSet()[0].getOldValue(), index);
                    this.getView().showTipNotification(ResManager.loadKDString("失效日期不能早于生效日期", "RebateBillEdit_0",
                            "occ-occpic-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    private void fromDateChanged(PropertyChangedArgs e) {
        int index = this.getRowIndex(e);
        DynamicObject row = getModel().getEntryRowEntity("detail", index);
        Date fromDate = row.getDate("fromdate");
        if (fromDate != null) {
            Date toDate = row.getDate("todate");
            if (toDate != null) {
                if (toDate.before(fromDate)) {
                    // This mirrors toDateChanged. Example: with todate on the 5th, setting
                    // fromdate to the 10th puts back the previous fromdate.
                    this.setValue("fromdate", e.getChangeSet()[0].getOldValue(), index);
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期不能晚于失效日期", "RebateBillEdit_1",
                            "occ-occpic-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    private void rebateTypeChanged(PropertyChangedArgs e) {
        // Switching rebate type drops every detail row and leaves one blank row before the columns
        // swap.
        this.reSetEntryRow();
        reSetColsVisable();

    }

    private void reSetColsVisable() {
        // A rebatetype of "1" shows only the amount column. Any other value, null included, hides
        // amount and shows the item, unit, attrvalue, qty, outqty and itemmodel columns.
        boolean isRebateAmount = "1".equals(this.getStringValue("rebatetype"));

        IFormView view = this.getView();
        view.setVisible(isRebateAmount, "amount");
        view.setVisible(!isRebateAmount, "item");
        view.setVisible(!isRebateAmount, "unit");
        view.setVisible(!isRebateAmount, "attrvalue");
        view.setVisible(!isRebateAmount, "qty");
        view.setVisible(!isRebateAmount, "outqty");
        view.setVisible(!isRebateAmount, "itemmodel");


    }

    private void amountChanged(PropertyChangedArgs e, int index) {
        // Entering any amount, zero included, clears the row's item, then resets the item's
        // dependent fields directly.
        this.setValue("item", null, index);
        reset4ItemChanged(index);
    }

    /**
     * Clears unit and attrvalue and zeroes qty and outqty on the given detail row. Item and amount
     * are left as they are.
     */
    protected void reset4ItemChanged(int index) {
        this.setValue("unit", null, index);
        this.setValue("attrvalue", null, index);

        this.setValue("qty", 0, index);
        this.setValue("outqty", 0, index);
    }

    private void itemChanged(PropertyChangedArgs e, int index) {

        // The new value is read from the change set; a cleared item only resets its dependent
        // fields, so an amount whose entry cleared the item is kept.
        Object itemId = e.getChangeSet()[0].getNewValue();
        if (itemId == null) {
            reset4ItemChanged(index);
            return;
        } else {
            load4ItemChanged(index);
        }
        // An item row never keeps an amount, which matches the rule applied when an amount is
        // entered; set without events, so amountChanged does not clear the item just picked.
        this.setValue("amount", 0, index, false);
    }

    private void load4ItemChanged(int index) {
        // The item key is read back from the row rather than from the change set. The unit becomes
        // that item's sale unit, as returned by the unit handler.
        Object itemPK = getEntryF7PKValue("detail", "item", index);
        Object unit = this.getUnitFormHandler().getSaleUnitId(itemPK);
        this.setValue("unit", unit, index);
    }

    private void customerChanged(PropertyChangedArgs e) {
        reSetEntryRow();
    }

    private void reSetEntryRow() {
        // Deleting and then creating leaves exactly one empty detail row. The owner, customer and
        // rebate type handlers all share this step.
        getModel().deleteEntryData("detail");
        getModel().createNewEntryRow("detail");
    }

    private void ownerChanged(PropertyChangedArgs e) {
        // The customer is cleared first, then the detail rows are replaced.
        this.setCustomerF7Value(null);
        reSetEntryRow();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatch is by property name. The item and unit pickers also get the detail entry key,
        // and attrvalue or any unlisted key gets no extra filter.
        String key = e.getProperty().getName();
        switch (key) {
            case "owner":
                BeForeF7Template.beforeOwnerF7(this, e);
                break;
            case "customer":
                BeForeF7Template.beforeCustomerF7(this, e);
                break;
            case "item":
                BeForeF7Template.beforeItemF7(this, e, "detail");
                break;
            case "unit":
                BeForeF7Template.beforeUnitF7(this, e, "detail");
                break;
            case "saler":
                BeForeF7Template.beforeSalerF7(this, e);
                break;
            case "accounttype":
                BeForeF7Template.beforeAccountTypeF7(this, e);
                break;
            case "attrvalue":
            default:
                break;
        }
    }
}
