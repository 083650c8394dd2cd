// Replacement of the vendor's base library (kd.occ.ocbase): base of bill plug-ins with the quick change of
// an audited bill. The operation "quickchange" on an audited bill (status C) enters it: the subclass's
// fields to hide are hidden, those to lock disabled; while in it, operations pass
// beforeDoOperation2QuickChange; an unaudit ends it and gives the fields back.
package kd.occ.ocbase.formplugin.base;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class OcbaseBillPlugin extends OcbaseFormPlugin {

    private boolean quickChange;

    protected String[] getQuickChangeDisvisibleFieldIdArray2EditAndAudit() {
        return new String[0];
    }

    protected String[] getQuickChangeDisvisibleFieldIdArray2Edit() {
        return new String[0];
    }

    protected String[] getQuickChangeUnenableFieldIdArray() {
        return new String[0];
    }

    /** Hides and locks the subclass's fields for the quick change. */
    protected void doQuickChangeViewControl() {
        getView().setVisible(false, getQuickChangeDisvisibleFieldIdArray2EditAndAudit());
        getView().setVisible(false, getQuickChangeDisvisibleFieldIdArray2Edit());
        getView().setEnable(false, getQuickChangeUnenableFieldIdArray());
    }

    /** Gives the fields back after an unaudit. */
    protected void doQuickChangeViewControl2Unaudit() {
        getView().setVisible(true, getQuickChangeDisvisibleFieldIdArray2EditAndAudit());
        getView().setVisible(true, getQuickChangeDisvisibleFieldIdArray2Edit());
        getView().setEnable(true, getQuickChangeUnenableFieldIdArray());
    }

    /** Checks an operation run during the quick change; a subclass may cancel it. */
    protected void beforeDoOperation2QuickChange(BeforeDoOperationEventArgs e) {
    }

    /** A field change during the quick change; a subclass may react to it. */
    protected void propertyChanged2QuickChange(PropertyChangedArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (quickChange) {
            beforeDoOperation2QuickChange(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        if ("quickchange".equals(e.getOperateKey()) && "C".equals(getStringValue("billstatus"))) {
            quickChange = true;
            doQuickChangeViewControl();
        } else if ("unaudit".equals(e.getOperateKey())) {
            quickChange = false;
            doQuickChangeViewControl2Unaudit();
        }
    }
}
