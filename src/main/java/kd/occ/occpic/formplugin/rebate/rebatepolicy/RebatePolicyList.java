/*
 * List plugin for rebate policies that handles two actions. A toolbar item whose key ends with
 * "tblupdate" runs the rebate upgrade helper. After the "custompush" operation, the selected
 * policies are loaded and grouped by a "status#pushtype#period" key. The selection is accepted
 * only when it forms exactly one group whose key begins with "C#C#". In that case the custom-push
 * target form opens with every selected id, the shared period, the earliest start time and the
 * latest end time; any other selection ends with an error notification.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.occpic.business.rebate.RebateHelper;

public class RebatePolicyList extends OcbaseListPlugin {

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// endsWith matches any item key with this suffix, so differently prefixed toolbar items
		// all trigger the upgrade.
		if(evt.getItemKey().endsWith("tblupdate")){
			RebateHelper.rebateUpgrade();
		}
	}

	 @Override
	    public void afterDoOperation(AfterDoOperationEventArgs e){
	        super.afterDoOperation(e);
	        switch (e.getOperateKey()){
	            case "custompush":
	                // All selected ids are passed on later; since acceptance needs a single group,
	                // they are exactly the ids of that group.
	                Object[] policyIdArray = getSelectedRows().getPrimaryKeyValues();
	                DynamicObject[] policyArray = QueryUtil.loadArray(policyIdArray, "occpic_rebatepolicy",
	                        new String[] { "billstatus", "pushtype", "settperiod", "starttime", "endtime" });
	                // Grouping example: status C, push type C and period P1 give "C#C#P1"; adding
	                // a policy with period P2 makes a second group and leads to the error.
	                Map<String, List<DynamicObject>> policyMap = Arrays.stream(policyArray).collect(Collectors
	                        .groupingBy(r -> String.join("#", r.getString("billstatus"), r.getString("pushtype"), r.getString("settperiod") )));
	                // With one group the loop runs once and returns only for a "C#C#" key;
	                // otherwise control drops to the error below.
	                if (policyMap.size() == 1){
	                    // 批量操作时，保证每次处理的结算周期唯一
	                    for (Map.Entry<String, List<DynamicObject>> policyEntry : policyMap.entrySet()){
	                        String key = policyEntry.getKey();
	                        if (key.startsWith("C#C#")){
	                            // 保证每次处理的数据都是已审核的，且推送方式为手动指定
	                            String settperiod = key.split("#")[2];
	                            // 根据处理的政策的开始、结束时间取全集
	                            Date startTime = null, endTime = null;
	                            // Widens the window over the group, e.g. policies spanning day 1
	                            // to 10 and day 5 to 20 give start day 1 and end day 20.
	                            for (DynamicObject policy : policyEntry.getValue()){
	                                if (startTime == null){
	                                    startTime = policy.getDate("starttime");
	                                }else {
	                                    // 取最小的开始时间
	                                    if (startTime.compareTo(policy.getDate("starttime")) > 0){
	                                        startTime = policy.getDate("starttime");
	                                    }
	                                }

	                                if (endTime == null){
	                                    endTime = policy.getDate("endtime");
	                                }else {
	                                    if (endTime.compareTo(policy.getDate("endtime")) < 0){
	                                        endTime = policy.getDate("endtime");
	                                    }
	                                }
	                            }

	                            // 打开form
	                            RebateHelper.showCustomPushTarget(getView(), policyIdArray, settperiod, startTime, endTime);
	                            // Returning here skips the error notification after the switch.
	                            return;
	                        }
	                    }
	                }

	                // Reached for an empty selection (no groups), for mixed status, push type or
	                // period, or for a single group not keyed "C#C#".
	                getView().showErrorNotification(ResManager.loadKDString(
	                        "需选择已审核，政策生成目标控制为手动指定结算周期生成，相同结算周期 的 返利政策进行操作，请重新选择。",
	                        "RebatePolicyList_4", "occ-occpic-formplugin"));
	                break;
	        }
	    }

}
