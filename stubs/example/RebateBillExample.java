// Example of the host's part (uses the stand-in of the host platform): stores a few records, opens the rebate
// bill with RebateBillEdit, enters in a detail row an end date before the start date and prints the tip and
// the end date that stayed.
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.formplugin.rebatebill.RebateBillEdit;

public class RebateBillExample {

    public static void main(String[] args) {
        DynamicObject user = save("bos_user", "name", "Li Lei");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        DynamicObject channel = save("ocdbd_channel", "name", "East dealer");
        DynamicObject channelUser = BusinessDataServiceHelper.newDynamicObject("ocdbd_channeluser");
        channelUser.set("user", user);
        channelUser.set("channel", channel);
        channelUser.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{channelUser});

        FormView view = FormView.open("occpic_rebatebill", new RebateBillEdit());
        view.getModel().setValue("fromdate", "2026-03-01", 0);
        view.getModel().setValue("todate", "2026-03-31", 0);
        view.getModel().setValue("todate", "2026-02-01", 0);

        DynamicObject row = view.getModel().getEntryRowEntity("detail", 0);
        System.out.println("owner: " + ((DynamicObject) view.getModel().getValue("owner")).getString("name"));
        System.out.println("tip: " + view.tips);
        System.out.println("end date kept: " + row.getString("todate"));
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
