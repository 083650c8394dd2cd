/*
 * Edit-form plugin for performance targets on a rebate policy: it prepares fields when data is
 * bound, filters and fills lookup fields, keeps formula and channel entries consistent as values
 * change, and checks formula entries before save or submit. The kpi's ladder type drives much of
 * it: for MBO the highest percentage is editable, its bound value is copied to
 * highestpercent_copy, the formula entry is hidden and per-row checks are skipped, while a save
 * may not raise the percentage above that copy. Changing a signed channel fills customer and class
 * fields on its row unless that combination already exists. Choosing customers from the toolbar
 * replaces the beneficiary customer entry.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.TargetCalTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * 业绩目标编辑
 */
public class RebateTargetEdit extends RebatePolicyBaseEdit {

	/**
	 * Lookup fields that get this plugin as their before-F7 listener; only rptoffice receives a
	 * filter in beforeF7Select.
	 */
	protected static final String[] f7FieldKeys = new String[] {  "rptoffice", "areadept",
			"country" };
	/**
	 * Entry fields whose change goes to updateEntryFieldValues instead of the formula min/max
	 * handling.
	 */
	protected static final String[] entryFieldKeys = new String[] { "signchannel" };

	/**
	 * Holds the highest percentage as bound when the form opened; beforeDoOperation uses it as the
	 * upper limit for MBO targets.
	 */
	public static final String EF_highestpercent_copy="highestpercent_copy";
	@Override
	public void registerListener(EventObject e) {
		// Items of this toolbar reach itemClick below.
		addItemClickListeners(
				new String[] { 
						"advcontoolbarap"
						});

		// Uses the override below, so every key must name a BasedataEdit control on the view.
		addF7Listeners(f7FieldKeys);

	}

	@Override
	public void afterBindData(EventObject e) {
		// 兼容完美业务组织
		this.hideBusinessOrg();
		
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject kpi = dataEntity.getDynamicObject("kpi");
		
		//最高百分比--原值记录
		long ladderTypePk = DynamicObjectUtils.getPkValue(kpi,"laddertype");
		if(LadderTypeEnums.MBO.getTypeId()==ladderTypePk) {
			// Clearing the changed flag right after the copy keeps this bookkeeping write from
			// marking the form as modified.
			this.getModel().setValue(EF_highestpercent_copy, dataEntity.get("highestpercent")); 
			this.getModel().setDataChanged(false);
			//mbo梯度类型，隐藏公式分录
			this.getView().setVisible(false, "formulaentity");
			this.getView().setEnable(true, "highestpercent"); 
		}else{
			// Ladder types other than MBO keep the percentage read-only.
			this.getView().setEnable(false, "highestpercent"); 
		}

		this.setFormulaEntryEnable(this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("formulaentity"), false);

	}

	private void hideBusinessOrg() {
		// Outside business-organisation mode the area department, office and country fields are
		// hidden.
		boolean isbusinessorg = SysParamsUtil.isBusinessOrg();
		if (!isbusinessorg) {
			this.getView().setVisible(false,
					new String[] { "areadept" });
			this.getView().setVisible(false,
					new String[] { "rptoffice" });
			this.getView().setVisible(false,
					new String[] { "country" });
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		// Stays null for country and any other key, and that null is what gets set as the list
		// filter.
		QFilter qFilter = null;
		switch (key) {
			case "rptoffice":
				DynamicObject areaDept = (DynamicObject) this.getModel().getValue("areadept");
				// The office lookup depends on the area department: without one the lookup is
				// cancelled, with one the list shows only offices whose parent is that department.
				if (areaDept == null) {
					this.getView().showMessage(ResManager.loadKDString("请先选择地区部。", "RebateTargetEdit_0", "occ-occpic-formplugin"));
					event.setCancel(true);
					return;
				}
				
				// The key is parsed through toString, so a non-numeric key would throw
				// NumberFormatException.
				long parentId = Long.parseLong(areaDept.getPkValue().toString());
				qFilter = new QFilter("parent", "=", parentId);
				break;
			case "country":
				break;
			default:
				break;
		}
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "customergroup":
			// Multi-select list whose callback id "customergroup" matches the check in
			// closedCallBack.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("ocdbd_regclient_role", true);
			showParameter.setCaption(ResManager.loadKDString("选择客户：", "RebateTargetEdit_1", "occ-occpic-formplugin"));
			showParameter.setCloseCallBack(new CloseCallBack(this, "customergroup"));
			this.getView().showForm(showParameter);


			break;
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key = e.getActionId();

		// A dialog closed without selection returns null and leaves the entry untouched.
		if (e.getReturnData() == null) {
			return;
		}

		if ("customergroup".equalsIgnoreCase(key)) {
			DynamicObjectCollection customerEntity = getView().getModel().getDataEntity(true).getDynamicObjectCollection("benifitcustentity");
			// Existing rows are dropped first, so the chosen customers replace the entry rather
			// than extend it.
			customerEntity.clear();
			ListSelectedRowCollection returnIdList = (ListSelectedRowCollection)e.getReturnData();
			List<Object> ids = returnIdList.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(returnIdList)){
				QFilter filter = new QFilter("id","in",ids);
				// A single query covers all chosen ids; ids with no matching role add no row.
				DynamicObjectCollection roleList = ORM.create().query("ocdbd_regclient_role", filter.toArray());
				if (!CollectionUtils.isEmpty(roleList)){
					for ( int i = 0 ; i<roleList.size() ;i++){
						// One row is added per role found, holding that role as its customer.
						customerEntity.addNew().set("customer", roleList.get(i));
					}

					getView().updateView("benifitcustentity");
				}
			}
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e, String key) {
		triggerChangeEvent = true;

		List<String> entryFieldKeyList = new ArrayList<>(entryFieldKeys.length);
		Collections.addAll(entryFieldKeyList, entryFieldKeys);
		// signchannel changes are handled as channel rows and do not reach the formula handling.
		if (entryFieldKeyList.contains(key)) {
			this.updateEntryFieldValues(e, key);
			return;
		}
		// Any formula-entry field whose key contains "max" feeds the matching "min" field of the
		// next row.
		if (e.getProperty().getParent().getName().equals("formulaentity") && key.indexOf("max") > -1) {
			this.setNextLevelMinByMax(e, key);
		}
	}

	private void setNextLevelMinByMax(PropertyChangedArgs e, String key) {
		DynamicObjectCollection formulaList = getView().getModel().getDataEntity(true).getDynamicObjectCollection("formulaentity");
		// Only the first change is used, e.g. maxamount set to 100 on row 0 sets minamount to 100
		// on row 1.
		ChangeData[] changeDataSet = e.getChangeSet();
		if (changeDataSet == null || changeDataSet.length <= 0) {
			return;
		}
		ChangeData changeData = changeDataSet[0];
		int nextRow = changeData.getRowIndex() + 1;
		Object maxValue = changeData.getNewValue();
		// replace swaps every "max" occurrence in the key, not just the first.
		String nextMinKey = key.replace("max", "min");
		// The last row has no next row, so its max value is copied nowhere.
		if (formulaList.size() > nextRow) {
			this.getModel().setValue(nextMinKey, maxValue, nextRow);
		}
	}

	private void updateEntryFieldValues(PropertyChangedArgs e, String key) {
		ChangeData[] changeData = e.getChangeSet();
		if (changeData == null || changeData.length == 0) {
			return;
		}

		switch (key) {
		case "signchannel":
			this.updateChannelEntryValues(changeData, "signcustomer", "schannelfirstclass", "schannelsecclass",
					"signchannel", "signcustentity");
			break;
		}
	}

	

	/**
	 * For each changed row with a channel, finds the second-level class from the channel's
	 * classification entries, derives the first-level class via getParentChannelClass, and writes
	 * the parent channel as customer plus both class ids onto that row. A row is written only when
	 * its key is absent from the list built from the entry; each written key is added, so two
	 * changed rows producing the same key write only the first.
	 */
	private void updateChannelEntryValues(ChangeData[] changeData, String ef_customer, String ef_firstclass,
			String ef_secclass, String ef_channel, String channelEntry) {
		if (changeData == null || changeData.length == 0) {
			return;
		}

		List<String> entryKeyList = this.getChannelEntryCollectionKeyList(channelEntry, ef_customer, ef_firstclass,
				ef_secclass, ef_channel);

		// 更新客户渠道F7 ， 二级渠道分类
		for (ChangeData changeItem : changeData) {
			int rowIndex = changeItem.getRowIndex();
			DynamicObject value = (DynamicObject) changeItem.getNewValue();

			// A cleared channel leaves that row's customer and class fields as they were.
			if (value == null) {
				continue;
			}

			// 获取二级渠道分类 ， 一级渠道分类 取其父级（真实一级渠道分类）

			DynamicObjectCollection channelClassEntity = value.getDynamicObjectCollection("channelclassentity");
			DynamicObject secclass = null;
			long classifyId = 0;
			for (DynamicObject channelClass : channelClassEntity) {
				// 渠道分类标准
				DynamicObject classify = channelClass.getDynamicObject("classstandard");
				if (classify == null) {
					continue;
				}
				classifyId = Long.parseLong(classify.getPkValue().toString());
                // The channel class is taken only from the basic classification standard; if none
                // matches, the second class id stays 0.
                if(classifyId == basicClassId) {
                    secclass = channelClass.getDynamicObject("channelclass");
                    break;
                }
			}

			DynamicObject parentChannel = value.getDynamicObject("parent");
			// Without a parent channel the customer is set to null and appears as "null" in the
			// key.
			Object pkValue = parentChannel == null ? null : parentChannel.getPkValue();

			// With no class under the basic standard, 0 is used in the key and written to both
			// class fields.
			Object secClassPk = secclass == null ? 0L : secclass.getPkValue();
			long secClassId = secClassPk == null ? 0L : Long.parseLong(secClassPk.toString());
			long parentId = this.getParentChannelClass(secClassId);
			
			// 分录重复校验
			String key = String.format("%s_%s_%s_%s", pkValue,parentId, secClassId, DynamicObjectUtils.getPkValue(value));

			if (entryKeyList.contains(key)) {
				continue;

			} else {
				entryKeyList.add(key);
			}

			this.getModel().setValue(ef_customer, pkValue, rowIndex);
			this.getModel().setValue(ef_secclass, secClassId, rowIndex);
			this.getModel().setValue(ef_firstclass, parentId, rowIndex);
			this.getView().updateView(channelEntry, rowIndex);
		}
	}

	/**
	 * 获取渠道现有分录key集合
	 */
	private List<String> getChannelEntryCollectionKeyList(String channelEntry, String ef_customer,
			String ef_firstclass, String ef_secclass, String ef_channel) {

		// Keys follow the order customer, first class, second class, channel; each distinct key is
		// kept once, with a linear contains check per row.
		DynamicObjectCollection channelEntryCollection = this.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection(channelEntry);

		List<String> entryKeyList = new ArrayList<>(channelEntryCollection.size());
		for (DynamicObject entry : channelEntryCollection) {

			String key = String.format("%s_%s_%s_%s", DynamicObjectUtils.getPkValue(entry, ef_customer),
					DynamicObjectUtils.getPkValue(entry, ef_firstclass), DynamicObjectUtils.getPkValue(entry, ef_secclass),
					DynamicObjectUtils.getPkValue(entry, ef_channel));
			if (entryKeyList.contains(key)) {
				continue;

			} else {
				entryKeyList.add(key);
			}

		}

		return entryKeyList;
	}

	@Override
	public void addF7Listeners(String[] f7Keys) {
		for (String key : f7Keys) {

			// The control is cast to BasedataEdit, so any other control type throws
			// ClassCastException.
			BasedataEdit basedataEdit = this.getView().getControl(key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
		case "submit":
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// 公式分录
			DynamicObjectCollection formulaDetail = this.getModel().getEntryEntity("formulaentity");
			// An empty formula entry blocks both save and submit.
			if (CollectionUtils.isEmpty(formulaDetail)) {
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("公式详情没有数据，请检查返利政策。", "RebateTargetEdit_2", "occ-occpic-formplugin"));
				return;
			}

			// 目标控制
			DynamicObject kpi = dataEntity.getDynamicObject("kpi");
			// 返利类型
			String rebateType = dataEntity.getString("rebatetype");
			BigDecimal highestPercent = dataEntity.getBigDecimal("highestpercent");
			// 阶梯类型
			long ladderTypeId = DynamicObjectUtils.getPkValue(kpi,"laddertype");
			// 目标计算类型 ：金额，数量
			String calcType = kpi.getString("targetcaltype");
			boolean calcByAmount = TargetCalTypeEnum.AMOUNT.getValue().equals(calcType);
			// The hint names amount when the calculation type is AMOUNT and quantity for any other
			// type.
			String normalTypeHint = String.format(ResManager.loadKDString("%1$s最小值、最大值", "RebateTargetEdit_3", "occ-occpic-formplugin"), calcByAmount ? ResManager.loadKDString("金额", "RebateTargetEdit_4", "occ-occpic-formplugin") : ResManager.loadKDString("数量", "RebateTargetEdit_5", "occ-occpic-formplugin"));
			if(LadderTypeEnums.MBO.getTypeId()==ladderTypeId) {
				//必须输入,且大于0
				BigDecimal originHighestPercent = (BigDecimal)this.getModel().getValue(EF_highestpercent_copy);
				// MBO limits, e.g. with a stored value of 80: 0 is rejected, 90 is rejected as
				// above the original, and 60 passes.
				if(highestPercent.compareTo(BigDecimal.ZERO)<=0) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("最高百分比不能小于等于0。", "RebateTargetEdit_12", "occ-occpic-formplugin"));
					return;
				}
				
				//最高百分比不能大于原值
				if(highestPercent.compareTo(originHighestPercent)>0) {
					e.setCancel(true);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("最高百分比不能超过原值%1$s。", "RebateTargetEdit_13", "occ-occpic-formplugin"), originHighestPercent));
					return;
				}	
			}

			// rowIdx is 1-based for messages; the last row (rowIdx == formulaSize) may have a max
			// of 0 or less and skips the min/max comparison, leaving the top tier open.
			int rowIdx = 1, formulaSize = formulaDetail.size();
			for (DynamicObject formulaEntry : formulaDetail) {
				// For MBO the first iteration returns, so no row checks run after the percentage
				// checks above.
				if(LadderTypeEnums.MBO.getTypeId()==ladderTypeId) {
					// mbo梯度类型的数据不需要做校验
					return;
				}
				if (LadderTypeEnums.NORMAL.getTypeId() == ladderTypeId) {
					// Normal ladder: min must be at least 0 and max above 0 except on the last
					// row, using amount or quantity fields by calculation type; e.g. with 3 rows,
					// row 3 may have max 0.
					if ((calcByAmount && (formulaEntry.getBigDecimal("minamount").compareTo(BigDecimal.ZERO)  < 0
							|| (rowIdx < formulaSize && formulaEntry.getBigDecimal("maxamount").compareTo(BigDecimal.ZERO) <= 0)))
							|| (!calcByAmount && (formulaEntry.getBigDecimal("minqty").compareTo(BigDecimal.ZERO) < 0
									|| (rowIdx < formulaSize && formulaEntry.getBigDecimal("maxqty").compareTo(BigDecimal.ZERO) <= 0)))
							) {
						e.setCancel(true);
						this.getView().showTipNotification(String.format(ResManager.loadKDString("公式详情第%1$s行，请填写%2$s。", "RebateTargetEdit_8", "occ-occpic-formplugin"), rowIdx, normalTypeHint));
						return;
					}
					
				} else if (LadderTypeEnums.ACHIEVEMENT.getTypeId() == ladderTypeId) {
					// Achievement ladder applies the same rule to the achievement-rate fields,
					// whatever the calculation type.
					if ((formulaEntry.getBigDecimal("minachive").compareTo(BigDecimal.ZERO) < 0
									|| (rowIdx < formulaSize && formulaEntry.getBigDecimal("maxachive").compareTo(BigDecimal.ZERO) <= 0))
							) {
						e.setCancel(true);
						this.getView().showTipNotification(String.format(ResManager.loadKDString("公式详情第%1$s行，请填写达成率最小值、最大值。", "RebateTargetEdit_9", "occ-occpic-formplugin"), rowIdx));
						return;
					}
					
				}

				
				// The min-not-above-max check runs for every row except the last.
				if (rowIdx != formulaSize) {
					String minMaxLegal = validateFormulaDetail(rebateType, ladderTypeId, calcType, formulaEntry, rowIdx);
					if (StringUtils.isNotEmpty(minMaxLegal)) {
						e.setCancel(true);
						this.getView().showTipNotification(minMaxLegal);
						return;
					}
					
				}
				rowIdx++;
				
			}
			
		}
	}

	/**
	 * Chooses the field pair: the achievement ladder always uses the rate fields, a QTY
	 * calculation type uses the quantity fields, and any other case uses the amount fields.
	 */
	private String validateFormulaDetail(String rebateType, long ladderTypeId, String targetCalType,
			DynamicObject formula, int rowIndex) {

		String min = "minamount";
		String max = "maxamount";
		if (ladderTypeId == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {
			min = "minachive";
			max = "maxachive";

		} else if (TargetCalTypeEnum.QTY.getValue().equals(targetCalType)) {
			min = "minqty";
			max = "maxqty";

		}
		return this.validateDetailValue(formula, min, max, ladderTypeId, targetCalType, rowIndex);
	}


	/**
	 * Returns an empty string when min does not exceed max; otherwise returns a message naming the
	 * measure, e.g. min 50 and max 30 on row 2 give the row-2 message. The label defaults to
	 * amount and is replaced only for the achievement ladder or a QTY type.
	 */
	private String validateDetailValue(DynamicObject formula, String min, String max, long ladderTypeId,
			String targetCalType, int rowIndex) {
		
		// 最小值 <= 最大值
		String compareName = ResManager.loadKDString("金额", "RebateTargetEdit_4", "occ-occpic-formplugin");
		if (formula.getBigDecimal(min).compareTo(formula.getBigDecimal(max))>0) {
			if (ladderTypeId == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {
				compareName = ResManager.loadKDString("达成率", "RebateTargetEdit_10", "occ-occpic-formplugin");

			} else {
				if (TargetCalTypeEnum.QTY.getValue().equals(targetCalType)) {
					compareName = ResManager.loadKDString("数量", "RebateTargetEdit_5", "occ-occpic-formplugin");

				}
			}
			return String.format(ResManager.loadKDString("第%1$s行%2$s最小值不允许超过%3$s最大值。", "RebateTargetEdit_11", "occ-occpic-formplugin"), rowIndex, compareName,
					compareName);

		}
		return "";
	}

}
