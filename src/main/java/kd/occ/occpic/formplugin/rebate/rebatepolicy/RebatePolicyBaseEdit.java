/*
 * Drives the edit form of a rebate policy bill: it limits basedata pickers, checks header fields
 * before rows are added, and fills the customer, product-class and formula entries. Picker and
 * list selections come back through closedCallBack, which turns them into rows of incomecusentity
 * or itemclassentity. When the kpi's childtype is B, the signing entry incomecusentity1 is rebuilt
 * as a copy of the income entry after each change to the income side. The kpi's ladder type and
 * target calculation type decide which fields are required, whether rebatetype can be edited, and
 * which formula is loaded. Max values in the formula entry flow into the next row's min.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.handle.HorizontChildHelper;
import kd.occ.ocbase.business.handle.RebateHandle;
import kd.occ.ocbase.business.helper.ComboItemHelper;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.RebateTypeEnum;
import kd.occ.ocbase.common.enums.TargetCalTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the rebate policy bill. It also listens to its own basedata F7 controls, so each
 * picker can be filtered before it opens.
 */
public class RebatePolicyBaseEdit extends OcbaseBillPlugin implements BeforeF7SelectListener {

    /**
     * Each of these keys is used both as a toolbar item key and as the close-callback action id,
     * so itemClick and closedCallBack switch on the same constants.
     */
    public static final String customergroup = "customergroup";
    public static final String secitemgroup = "secitemgroup";
    public static final String additemclass = "additemclass";
    protected static final String ADDITEM = "additem";
    public static final String pkValue = "id";

    /**
     * Basedata fields that get this plugin as a before-F7 listener. beforeF7Select only filters
     * rptoffice, country and rebateformula.
     */
    protected static final String[] f7FieldKeys = {"rptoffice", "areadept", "country",
	    "kpi", "reducetype", "rebateformula", "benefitchannel", "signchannel"};
    protected static final String[] entryFieldKeys = {"benefitchannel", "signchannel", "productmodel"};

    /**
     * Id of the classification standard whose channel class is copied into the channel rows.
     * Channel class rows under any other standard are ignored.
     */
    public static final long basicClassId = 836014120472951808L;
    /**
     * Number of class columns per product row (first, second, third, fourth, product model). Class
     * chains are cut to this many levels.
     */
    public static final int maxItemClassLevel = 5;

    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
	// Item clicks on these three toolbars reach beforeItemClick and itemClick.
	this.addItemClickListeners(new String[] {"advcontoolbarap","advcontoolbarap1","advcontoolbarap2"});
	// Each key must name a BasedataEdit control on the form, because addF7Listeners casts the
	// control to that type.
	this.addF7Listeners(f7FieldKeys);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
	String key = event.getProperty().getName();
	QFilter qFilter = null;
	// Each case checks the header fields it depends on. If one is missing, the case shows a
	// message and cancels the picker before any filter is built.
	switch (key) {
	case "rptoffice":
	    DynamicObject modelValue = (DynamicObject) this.getModel().getValue("areadept");
	    if (null == modelValue) {
		this.getView().showMessage(ResManager.loadKDString("请先选择地区部。", "RebatePolicyBaseEdit_0",
			"occ-occpic-formplugin", new Object[0]));
		event.setCancel(true);
		return;
	    }
	    // Only representative offices whose parent is the chosen area department are listed.
	    long parentId = Long.parseLong(modelValue.getPkValue().toString());
	    qFilter = new QFilter("parent", "=", parentId);
	    break;
	case "country":
	    modelValue = (DynamicObject) this.getModel().getValue("areadept");
	    if (modelValue == null) {
		this.getView().showMessage(ResManager.loadKDString("请先选择地区部。", "RebatePolicyBaseEdit_0",
			"occ-occpic-formplugin", new Object[0]));
		event.setCancel(true);
		return;
	    }
	    // The country list holds at most two ids: the countryarea of the area department and the
	    // countryarea of the office. Either one is skipped when it is empty.
	    List<Object> countryIds = new ArrayList<>(1);
	    DynamicObject country = modelValue.getDynamicObject("countryarea");
	    if (country != null) {
		countryIds.add(country.getPkValue());
	    }
	    modelValue = (DynamicObject) this.getModel().getValue("rptoffice");
	    if (modelValue == null) {
		this.getView().showMessage(ResManager.loadKDString("请先选择代表处。", "RebatePolicyBaseEdit_1",
			"occ-occpic-formplugin", new Object[0]));
		event.setCancel(true);
		return;
	    }
	    country = modelValue.getDynamicObject("countryarea");
	    if (country != null) {
		countryIds.add(country.getPkValue());
	    }
	    // If neither record has a countryarea, the id list is empty and the filter matches no
	    // country.
	    qFilter = new QFilter("id", "in", countryIds);
	    break;
	case "rebateformula":
	    modelValue = (DynamicObject) this.getModel().getValue("reducetype");
	    if (modelValue == null) {
		this.getView().showMessage(ResManager.loadKDString("请先选择激励扣减类型。", "RebatePolicyBaseEdit_2",
			"occ-occpic-formplugin", new Object[0]));
		event.setCancel(true);
		return;
	    }
	    // The formula choices come from the chosen reduce type's id.
	    qFilter = setRebateFormulaFilter(Long.parseLong(modelValue.getPkValue().toString()));
	    break;
	}

	// 通过添加过滤条件来重新定义F7字段的过滤项
	ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
	// Keys without a case above, such as kpi or benefitchannel, reach this point with qFilter
	// still null, and that null is what gets set.
	showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Maps each fixed reduce-type id to a fixed list of allowed formula ids. For any other id the
     * list stays empty, so the returned "in" filter matches nothing.
     */
    private QFilter setRebateFormulaFilter(long reducetypeId) {
	List<Long> ids = new ArrayList<>(0);
	if (reducetypeId == 1031886754971754496L) {
	    ids.add(1032492724106017792L);
	    ids.add(1032492815130927104L);
	    ids.add(1032492923276861440L);
	} else if (reducetypeId == 1031886228645198848L) {
	    ids.add(1032491749744156672L);
	    ids.add(1032491954367347712L);
	    ids.add(1032492030284250112L);
	} else if (reducetypeId == 1031886917450578944L) {
	    ids.add(1032493019611635712L);
	    ids.add(1032493121071849472L);
	} else if (reducetypeId == 1032491385636502528L) {
	    ids.add(1032493202684616704L);
	    ids.add(1032493298306359296L);
	    ids.add(1032493431324516352L);
	} else if (reducetypeId == 1032491513646784512L) {
	    ids.add(1032493553739472896L);
	    ids.add(1032493655350681600L);
	}
	return new QFilter("id", "in", ids);
    }

    @Override
    public void beforeBindData(EventObject e) {
	super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
	super.afterBindData(e);
	// Field states are set from the kpi first. The formula entry's lock pattern is then applied to
	// the rows already loaded.
	updateValuesByKpiChange();
	setFormulaEntryEnable(this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
    }

    /**
     * For every add action, the click is cancelled when area department, office or country is
     * still empty. The first missing field's message is shown.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
	// 获取被点击标签id
	String itemKey = e.getItemKey();
	switch (itemKey) {
	case "addincomecus":
	case "addsigncus":
	case customergroup:
	case secitemgroup:
	case additemclass:
	case ADDITEM:
	    String checkMsg = checkValuesBeforeAddEntry();
	    if (StringUtils.isNotEmpty(checkMsg)) {
		e.setCancel(true);
		this.getView().showMessage(checkMsg);
	    }
	    break;
	}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
	super.itemClick(evt);
	// 获取被点击标签id
	String key = evt.getItemKey();
	switch (key) {
	// 指标子类型为B时，签约关联客户按收益关联客户重新生成
	case "deleteincomecus":
	    DynamicObject kpi = (DynamicObject) this.getModel().getValue("kpi");
	    if (kpi == null || !"B".equalsIgnoreCase(kpi.getString("childtype"))) {
		break;
	    }
	    DynamicObjectCollection signEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity1");
	    signEntity.clear();
	    DynamicObjectCollection cusEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity");
	    // signEntity.addNew appends in order, so the counter is the index of the row just added
	    // and setValue writes into that row.
	    int srowIndex = 0;
	    for (DynamicObject cus : cusEntity) {
		signEntity.addNew();
		this.getModel().setValue("signcustomer", DynamicObjectUtils.getPkValue(cus, "benefitcustomer"),
			srowIndex);
		this.getModel().setValue("schannelfirstclass",
			DynamicObjectUtils.getPkValue(cus, "bchannelfirstclass"), srowIndex);
		this.getModel().setValue("schannelsecclass", DynamicObjectUtils.getPkValue(cus, "bchannelsecclass"),
			srowIndex);
		this.getModel().setValue("signchannel", DynamicObjectUtils.getPkValue(cus, "benefitchannel"),
			srowIndex);
		srowIndex++;
	    }
	    this.getView().updateView("incomecusentity1");
	    break;
	case customergroup:
	    // The second argument allows multi-select. closedCallBack then receives every chosen row.
	    ListShowParameter showParameter = ShowFormHelper.createShowListForm("ocdbd_customgroup", true);
	    showParameter.setCloseCallBack(new CloseCallBack(this, customergroup));// 回调
	    // The list form reads these custom parameters. Null header values are passed through
	    // DynamicObjectUtils.getPkValue, so the parameters carry that helper's result rather than
	    // the record.
	    showParameter.setCustomParam("enable", "1");
	    DynamicObject office = (DynamicObject) this.getModel().getValue("rptoffice");
	    showParameter.setCustomParam("rptoffice", DynamicObjectUtils.getPkValue(office));
	    DynamicObject country = (DynamicObject) this.getModel().getValue("country");
	    showParameter.setCustomParam("country", DynamicObjectUtils.getPkValue(country));
	    DynamicObject areadept = (DynamicObject) this.getModel().getValue("areadept");
	    showParameter.setCustomParam("areadept", DynamicObjectUtils.getPkValue(areadept));
	    // 弹出表单
	    this.getView().showForm(showParameter);
	    break;
	case secitemgroup:
	    ListShowParameter itemParameter = ShowFormHelper.createShowListForm("ocdbd_productgroup", true);
	    itemParameter.setCloseCallBack(new CloseCallBack(this, secitemgroup));// 回调
	    itemParameter.setCustomParam("enable", "1");
	    DynamicObject rptoffice = (DynamicObject) this.getModel().getValue("rptoffice");
	    // The product-group list takes its location under the names office, country and area.
	    // These differ from the names used for the customer-group list above.
	    itemParameter.setCustomParam("office", DynamicObjectUtils.getPkValue(rptoffice));
	    DynamicObject itemcountry = (DynamicObject) this.getModel().getValue("country");
	    itemParameter.setCustomParam("country", DynamicObjectUtils.getPkValue(itemcountry));
	    DynamicObject areaDept = (DynamicObject) this.getModel().getValue("areadept");
	    itemParameter.setCustomParam("area", DynamicObjectUtils.getPkValue(areaDept));
	    // 弹出表单
	    this.getView().showForm(itemParameter);
	    break;
	case additemclass:
	    // RebateHandle opens the picker. Its result comes back to closedCallBack under the action
	    // id additemclass.
	    RebateHandle.showItemClassF7(this.getView(), this, additemclass);
	    break;
	case ADDITEM:
	    RebateHandle.showItemF7(this.getView(), this, ADDITEM);
	    break;
	}
    }

    /**
     * Returns the message for the first empty field, checked in the order area department, office,
     * country. Returns null when all three are set.
     */
    private String checkValuesBeforeAddEntry() {
	DynamicObject value = (DynamicObject) this.getModel().getValue("areadept");
	if (value == null) {
	    return ResManager.loadKDString("请先选择地区部。", "RebatePolicyBaseEdit_0", "occ-occpic-formplugin", new Object[0]);
	}
	value = (DynamicObject) this.getModel().getValue("rptoffice");
	if (value == null) {
	    return ResManager.loadKDString("请先选择代表处。", "RebatePolicyBaseEdit_1", "occ-occpic-formplugin", new Object[0]);
	}
	value = (DynamicObject) this.getModel().getValue("country");
	if (value == null) {
	    return ResManager.loadKDString("请先选择国家。", "RebatePolicyBaseEdit_3", "occ-occpic-formplugin", new Object[0]);
	}
	return null;
    }

    /**
     * 窗口关闭时回调处理 更新条目到实体的ENTRY中
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
	super.closedCallBack(e);
	// A dialog closed without a selection returns null data, and nothing changes.
	if (e.getReturnData() == null) {
	    return;
	}
	ListSelectedRowCollection returnIdList = (ListSelectedRowCollection) e.getReturnData();
	List<Object> ids = returnIdList.stream().map(ListSelectedRow::getPrimaryKeyValue)
		.collect(Collectors.toList());
	// Both the null check and the empty check run before the switch. Every case below therefore
	// gets at least one selected id.
	if (CollectionUtils.isEmpty(returnIdList)) {
	    return;
	}
	switch (e.getActionId()) {
	case customergroup:
	    DynamicObjectCollection incomeCusEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity");
	    QFilter filter = new QFilter("id", "in", ids);
	    // 查询收益关联客户组
	    DynamicObjectCollection customerGroupList = ORM.create().query("ocdbd_customgroup", filter.toArray());
	    if (CollectionUtils.isEmpty(customerGroupList)) {
		return;
	    }
	    // 获取收益关联渠道列表键值
	    List<String> entryKeyList = getChannelEntryCollectionKeyList("incomecusentity", "benefitcustomer",
		    "bchannelfirstclass", "bchannelsecclass", "benefitchannel");
	    // Channels added during this callback. A channel that shows up in two selected groups gets
	    // only one new row, but only channels added here are counted.
	    List<Long> existCIdList = new ArrayList<>(0);
	    for (DynamicObject customerGroup : customerGroupList) {
		DynamicObjectCollection customerDetailList = customerGroup.getDynamicObjectCollection("commentryentity");
		for (DynamicObject detail : customerDetailList) {
		    String key = String.format("%s_%s_%s_%s",
			    DynamicObjectUtils.getPkValue(detail, "customerid"),
			    DynamicObjectUtils.getPkValue(detail, "channelclass1"),
			    DynamicObjectUtils.getPkValue(detail, "channelclass2"),
			    DynamicObjectUtils.getPkValue(detail, "channelid"));
		    if (entryKeyList.contains(key)) {
			continue;
		    }
		    DynamicObject channelObject = detail.getDynamicObject("channelid");
		    // Details without a channel get id 0 and are never added.
		    long id = channelObject == null ? 0 : Long.parseLong(channelObject.getPkValue().toString());
		    if (id > 0 && !existCIdList.contains(id)) {
			DynamicObject incomeCus = incomeCusEntity.addNew();
			incomeCus.set("bchannelfirstclass", detail.getDynamicObject("channelclass1"));
			incomeCus.set("bchannelsecclass", detail.getDynamicObject("channelclass2"));
			incomeCus.set("benefitcustomer", detail.getDynamicObject("customerid"));
			incomeCus.set("benefitchannel", detail.getDynamicObject("channelid"));
			existCIdList.add(id);
		    }
		}
	    }
	    this.getView().updateView("incomecusentity");

	    // 指标子类型为B时，签约关联客户按收益关联客户重新生成
	    DynamicObject kpi = this.getF7Value("kpi");
	    if (kpi == null || !"B".equalsIgnoreCase(kpi.getString("childtype"))) {
		break;
	    }
	    DynamicObjectCollection signEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity1");
	    signEntity.clear();
	    DynamicObjectCollection cusEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity");
	    for (DynamicObject cus : cusEntity) {
		DynamicObject addSignObj = signEntity.addNew();
		addSignObj.set("signcustomer", cus.getDynamicObject("benefitcustomer"));
		addSignObj.set("schannelfirstclass", cus.getDynamicObject("bchannelfirstclass"));
		addSignObj.set("schannelsecclass", cus.getDynamicObject("bchannelsecclass"));
		addSignObj.set("signchannel", cus.getDynamicObject("benefitchannel"));
	    }
	    this.getView().updateView("incomecusentity1");
	    break;
	case secitemgroup:
	    DynamicObjectCollection itemClassEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("itemclassentity");
	    QFilter classFilter = new QFilter("id", "in", ids);
	    // 查询物料关联产品组
	    DynamicObjectCollection itemGroupCol = ORM.create().query("ocdbd_productgroup", classFilter.toArray());
	    if (CollectionUtils.isEmpty(itemGroupCol)) {
		return;
	    }
	    // 获取已有物料分类键值
	    Set<String> itemKeySet = RebateHandle.getEntryKeySet("itemclassentity", itemClassEntity);
	    for (DynamicObject itemGroup : itemGroupCol) {
		DynamicObjectCollection classDetailCol = itemGroup.getDynamicObjectCollection("entryentity");
		for (DynamicObject detail : classDetailCol) {
		    String reverseKey = RebateHandle.getEntryKey("entryentity", detail);
		    if (itemKeySet.contains(reverseKey)) {
			continue;
		    }
		    DynamicObject itemClass = itemClassEntity.addNew();
		    itemClass.set("firstclass", detail.getDynamicObject("plv1"));
		    itemClass.set("secondclass", detail.getDynamicObject("plv2"));
		    itemClass.set("thirdclass", detail.getDynamicObject("plv3"));
		    itemClass.set("fourthclass", detail.getDynamicObject("plv4"));
		    itemClass.set("productmodel", detail.getDynamicObject("plv5"));
		    itemClass.set("item", detail.getDynamicObject("item"));
		    itemClass.set("material", detail.getDynamicObject("material"));
		    // The detail's secondary class rows are copied into the new row's subentryentity,
		    // mapping lv1..lv4 and itemclassid onto the five sub columns.
		    DynamicObjectCollection subEntity = itemClass.getDynamicObjectCollection("subentryentity");
		    DynamicObjectCollection sourceSubEntity = detail.getDynamicObjectCollection("subentryentity");
		    for (DynamicObject sourceSub : sourceSubEntity) {
			DynamicObject subObject = subEntity.addNew();
			subObject.set("subfirstclass", sourceSub.getDynamicObject("lv1"));
			subObject.set("subsecondclass", sourceSub.getDynamicObject("lv2"));
			subObject.set("subthirdclass", sourceSub.getDynamicObject("lv3"));
			subObject.set("subfourthclass", sourceSub.getDynamicObject("lv4"));
			subObject.set("subproductmodel", sourceSub.getDynamicObject("itemclassid"));
		    }
		    itemClass.set("subentryentity", subEntity);
		}
	    }
	    // The whole collection is written back through the model before the grid is refreshed.
	    this.getModel().setValue("itemclassentity", itemClassEntity);
	    this.getView().updateView("itemclassentity");
	    break;
	case additemclass:
	    // Only the picked class records are read here. Their parent chains are loaded inside
	    // updateItemClassEntityValues.
	    QFilter addClassFilter = new QFilter("id", "in", ids);
	    DynamicObjectCollection itemClassList = ORM.create().query("mdr_item_class", addClassFilter.toArray());
	    updateItemClassEntityValues(itemClassList);
	    break;
	case ADDITEM:
	    // Product picks are turned into product rows by RebateHandle.
	    RebateHandle.addPItem(this.getView(), "itemclassentity", ids);
	    break;
	}
    }

    /**
     * 更新物料分类行的值
     */
    private void updateItemClassEntityValues(DynamicObjectCollection itemClassList) {
	// 获取已有值的物料分类键值
	DynamicObjectCollection itemClassEntity = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("itemclassentity");
	// Keys of existing rows as comma-joined class ids from top level to bottom. They are used to
	// skip a class that already has a row.
	List<String> itemKeyList = getItemClassKeyList(itemClassEntity);
	// 产品大类-//产品线-2,//产品组-3,//产品细分-4, //产品型号-5
	Map<Integer, String> classMap = itemClassLevelMap();
	for (DynamicObject itemClass : itemClassList) {
	    List<DynamicObject> ics = new ArrayList<>();

	    // ics is built bottom-up: the picked class first, then its parent, grandparent and so on,
	    // until no parent is found.
	    long pid = itemClass.getLong("parent.id");
	    ics.add(itemClass);

	    if (pid != 0L) {
		getItemClassByParent(pid, ics);
	    }
	    // 最多保留最上面5层分类
	    if (ics.size() > maxItemClassLevel) {
		// The chain is ordered bottom to top, so its last five entries are the top five levels.
		// Example: a level-7 class gives [7,6,5,4,3,2,1], which becomes [5,4,3,2,1].
		ics = ics.subList(ics.size() - maxItemClassLevel, ics.size());
	    }
	    // 按从上级到下级的顺序组合分类id作为key
	    String reverseKey = reverseItemClassIdsKey(ics);
	    if (itemKeyList.contains(reverseKey)) {
		continue;
	    }
	    // Puts ics back to bottom-up order for the column loop below.
	    Collections.reverse(ics);

	    // 从物料分类转换到激励模板中的分类实体
	    DynamicObject newClass = itemClassEntity.addNew();
	    int maxLevel = ics.size() > maxItemClassLevel ? maxItemClassLevel : ics.size();
	    int columnLevel = maxLevel;
	    // The first (lowest) class goes to the column of the chain's length and each next one
	    // moves up a level. Example: a chain [C,B,A] fills thirdclass=C, secondclass=B,
	    // firstclass=A.
	    for (int i = 0; i < maxLevel; i++) {
		newClass.set(classMap.get(columnLevel), ics.get(i));
		columnLevel = columnLevel - 1;
	    }
	    long itemClassId = DynamicObjectUtils.getPkValue(itemClass);
	    // Rebuilds the new row's secondary class rows from the picked class.
	    updateProductModelDetialValues(itemClassId, newClass, "firstclass", "secondclass", "thirdclass",
		    "fourthclass");
	}
	// Both grids are refreshed because the sub rows of the new product rows changed as well.
	this.getModel().setValue("itemclassentity", itemClassEntity);
	this.getView().updateView("itemclassentity");
	this.getView().updateView("subentryentity");
    }

    /**
     * Reverses the given list in place and joins its primary keys with commas. An empty or null
     * list gives a null key, which never matches an existing key.
     */
    private String reverseItemClassIdsKey(List<DynamicObject> itemClassList) {
	if (CollectionUtils.isEmpty(itemClassList)) {
	    return null;
	}
	Collections.reverse(itemClassList);
	List<Long> ids = new ArrayList<>(itemClassList.size());
	for (DynamicObject itemClass : itemClassList) {
	    ids.add(DynamicObjectUtils.getPkValue(itemClass));
	}
	return StringUtils.join(ids.toArray(), ",");
    }

    /**
     * 获取不重复的物料分类键值列表，用于判断分类是否已存在，不存在则加入
     */
    private List<String> getItemClassKeyList(DynamicObjectCollection itemClassEntity) {
	// Empty class columns (id 0 or less) are left out, so a row filled only to secondclass gives a
	// two-id key such as "A,B".
	List<String> itemKeyList = new ArrayList<>(itemClassEntity.size());
	for (DynamicObject itemClass : itemClassEntity) {
	    List<Long> keyIds = new ArrayList<>(maxItemClassLevel);
	    long firstClassId = DynamicObjectUtils.getPkValue(itemClass, "firstclass");
	    if (firstClassId > 0) {
		keyIds.add(firstClassId);
	    }
	    long secondClassId = DynamicObjectUtils.getPkValue(itemClass, "secondclass");
	    if (secondClassId > 0) {
		keyIds.add(secondClassId);
	    }
	    long thirdClassId = DynamicObjectUtils.getPkValue(itemClass, "thirdclass");
	    if (thirdClassId > 0) {
		keyIds.add(thirdClassId);
	    }
	    long fourthClassId = DynamicObjectUtils.getPkValue(itemClass, "fourthclass");
	    if (fourthClassId > 0) {
		keyIds.add(fourthClassId);
	    }
	    long productModelId = DynamicObjectUtils.getPkValue(itemClass, "productmodel");
	    if (productModelId > 0) {
		keyIds.add(productModelId);
	    }
	    // Duplicate rows produce one key, and the list stays distinct.
	    String key = StringUtils.join(keyIds.toArray(), ",");
	    if (!itemKeyList.contains(key)) {
		itemKeyList.add(key);
	    }
	}
	return itemKeyList;
    }

    /**
     * 处理字段的值
     */
    private void updateProductModelDetialValues(long classId, DynamicObject parentItemClass, String efFirstclass,
	    String efSecondclass, String efThirdclass, String efFourthclass) {
	// HorizontChildHelper.ShowHighLevels gives one list of ids per chain for the class. Each list
	// becomes one secondary class row.
	HorizontChildHelper horizontChildHelper = new HorizontChildHelper();
	// 根据子类获取其上级记录的id集合
	List<List<Long>> childLevelList = horizontChildHelper.ShowHighLevels("mdr_item_class", classId);
	// 明细记录（二次分类）
	DynamicObjectCollection itemClassSubEntity = parentItemClass.getDynamicObjectCollection("subentryentity");
	// Existing sub rows are dropped first, so the row reflects only the current class.
	itemClassSubEntity.clear();
	if (!CollectionUtils.isEmpty(childLevelList)) {
	    Map<Integer, String> subClassMap = parentItemClassLevelMap();
	    for (List<Long> levelDetail : childLevelList) {
		DynamicObject addValue = itemClassSubEntity.addNew();
		int maxLevel = levelDetail.size() > maxItemClassLevel ? maxItemClassLevel : levelDetail.size();
		// Filling starts at the level-5 column and moves upward, one id per column. A list of
		// three ids fills subproductmodel, subfourthclass and subthirdclass in that order. Lists
		// longer than five stop after five ids.
		int columnLevel = maxItemClassLevel;
		for (int i = 0; i < maxLevel; i++) {
		    addValue.set(subClassMap.get(columnLevel) + "_id", levelDetail.get(i));
		    columnLevel = columnLevel - 1;
		}
	    }
	}
    }

    // 通过父级ID查询到对应的物料分类
    private void getItemClassByParent(long pid, List<DynamicObject> ics) {
	// Loads only id and parent, then recurses on the parent's id. The chain grows until no class
	// is found for an id, so a top class with parent 0 ends it.
	QFilter filters = new QFilter("id", "=", pid);
	DynamicObject[] itemClass = BusinessDataServiceHelper.load("mdr_item_class", "id,parent", filters.toArray());
	if (itemClass != null && itemClass.length > 0) {
	    DynamicObject ic = itemClass[0];
	    long nextPid = ic.getLong("parent_id");
	    ics.add(ic);
	    getItemClassByParent(nextPid, ics);
	}
    }

    @Override
    public void click(EventObject evt) {
	super.click(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
	super.afterCreateNewData(e);
	// A new bill gets the same kpi-driven field states as a loaded one.
	updateValuesByKpiChange();
    }

    /**
     * Handles changes of header and entry fields by key. Every case that does not return early
     * ends by reapplying the formula entry's lock pattern.
     */
    public void propertyChanged(PropertyChangedArgs e, String key) {
	triggerChangeEvent = true;
	ChangeData[] changeData = e.getChangeSet();
	switch (key) {
	case "formulalevel":
	    String formulaLevel = (String) this.getModel().getValue("formulalevel");
	    // An empty level leaves the formula entry as it is.
	    if (StringUtils.isEmpty(formulaLevel)) {
		return;
	    }
	    createNewFormulaEntry(Integer.parseInt(formulaLevel));
	    break;
	case "kpi":
	    updateValuesByKpiChange();
	    // 如果更换了指标，则将明细信息全部清空，并按阶梯数量重新生成公式分录
	    clearAllDetailEntry();
	    // For an MBO ladder, updateValuesByKpiChange has just set formulalevel to empty, so this
	    // check returns with the formula entry left empty.
	    String formulaLevel1 = (String) this.getModel().getValue("formulalevel");
	    if (StringUtils.isEmpty(formulaLevel1)) {
		return;
	    }
	    createNewFormulaEntry(Integer.parseInt(formulaLevel1));
	    break;
	case "rebatetype":
	    updateValuesByKpiChange();
	    break;
	case "areadept":
	    // Office and country pickers are filtered by the area department, so both are cleared when
	    // it changes.
	    this.getModel().setValue("rptoffice", null);
	    this.getModel().setValue("country", null);
	    break;
	case "target":
	    // A change of target clears every min and max in the formula rows.
	    setFormulasValues();
	    break;
	case "maxamount":
	case "maxachive":
	case "maxqty":
	    // Covers all three measures. The handler derives the matching min key from the max key.
	    handleMaxEntryKeyChanged(e, key);
	    break;
	case "benefitchannel":
	    updateChannelEntryValues(changeData, "benefitcustomer", "bchannelfirstclass", "bchannelsecclass",
		    "benefitchannel", "incomecusentity");
	    break;
	case "signchannel":
	    updateChannelEntryValues(changeData, "signcustomer", "schannelfirstclass", "schannelsecclass", "signchannel",
		    "incomecusentity1");
	    break;
	case "productmodel":
	    // Only the first change in the set is handled. Clearing the product model does nothing to
	    // the class columns.
	    ChangeData changeItem = changeData[0];
	    DynamicObject productModel = (DynamicObject) changeItem.getNewValue();
	    if (productModel == null) {
		return;
	    }
	    int rowIndex = changeItem.getRowIndex();
	    updateProductModelEntryValues(productModel, "firstclass", "secondclass", "thirdclass", "fourthclass",
		    rowIndex);
	    break;
	default:
	    break;
	}
	// The lock pattern depends on row count and target, both of which several cases above can
	// change.
	setFormulaEntryEnable(this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
    }

    /**
     * 清空所有明细分录
     */
    private void clearAllDetailEntry() {
	// Each collection is cleared in place and its grid refreshed. The rows are not removed one by
	// one through the model.
	DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("incomecusentity");
	detailEntry.clear();
	this.getView().updateView("incomecusentity");
	detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("incomecusentity1");
	detailEntry.clear();
	this.getView().updateView("incomecusentity1");
	detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
	detailEntry.clear();
	this.getView().updateView("entryentity");
	detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("itemclassentity");
	detailEntry.clear();
	this.getView().updateView("itemclassentity");
    }

    /**
     * 清空各阶梯的上下限值
     */
    private void setFormulasValues() {
	DynamicObjectCollection formulasList = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("entryentity");
	if (CollectionUtils.isEmpty(formulasList)) {
	    return;
	}
	int formulasLevel = formulasList.size();
	for (int rowIndex = 0; rowIndex < formulasLevel; rowIndex++) {
	    // Written through the model, so each max change fires propertyChanged with a null new
	    // value, which handleMaxEntryKeyChanged ignores.
	    this.getModel().setValue("minachive", null, rowIndex);
	    this.getModel().setValue("maxachive", null, rowIndex);

	    this.getModel().setValue("minamount", null, rowIndex);
	    this.getModel().setValue("maxamount", null, rowIndex);

	    this.getModel().setValue("minqty", null, rowIndex);
	    this.getModel().setValue("maxqty", null, rowIndex);
	}
    }

    /**
     * Without a kpi nothing is changed, including the formula. Required flags are only set to true
     * here and never reset.
     */
    private void updateValuesByKpiChange() {
	DynamicObject kpi = (DynamicObject) this.getModel().getValue("kpi");
	if (kpi == null) {
	    return;
	}

	long ladderTypeId = DynamicObjectUtils.getPkValue(kpi, "laddertype");
	final FieldEdit formulaLevelControl = this.getControl("formulalevel");
	// The number of formula levels is required only for the NORMAL ladder type.
	formulaLevelControl.setMustInput(LadderTypeEnums.NORMAL.getTypeId() == ladderTypeId);
	String targetcaltype = DynamicObjectUtils.getString(kpi, "targetcaltype");
	// For ACHIEVEMENT, an amount target requires a baseline amount and fixes rebatetype to A. A
	// quantity target requires a baseline quantity and frees rebatetype. Any other target type
	// changes nothing here.
	if (LadderTypeEnums.ACHIEVEMENT.getTypeId() == ladderTypeId) {
	    if (TargetCalTypeEnum.AMOUNT.getValue().equalsIgnoreCase(targetcaltype)) {
		FieldEdit baselineAmount = this.getControl("baselineamount");
		baselineAmount.setMustInput(true);
		this.getModel().setValue("rebatetype", "A");
		this.getView().setEnable(Boolean.FALSE, "rebatetype");
	    } else if (TargetCalTypeEnum.QTY.getValue().equalsIgnoreCase(targetcaltype)) {
		FieldEdit baselineQty = this.getControl("baselineqty");
		baselineQty.setMustInput(true);
		this.getView().setEnable(Boolean.TRUE, "rebatetype");
	    }
	} else if (LadderTypeEnums.MBO.getTypeId() == ladderTypeId) {
	    FieldEdit highestRebate = this.getControl("highestrebate");
	    highestRebate.setMustInput(true);
	    // MBO uses no levels. Emptying formulalevel makes the formulalevel and kpi cases of
	    // propertyChanged skip rebuilding the formula rows.
	    this.getModel().setValue("formulalevel", "");

	    this.getModel().setValue("rebatetype", "A");
	    this.getView().setEnable(Boolean.FALSE, "rebatetype");
	} else if (LadderTypeEnums.UNCONDITION.getTypeId() == ladderTypeId) {
	    this.getView().setEnable(Boolean.TRUE, "rebatetype");
	} else if (LadderTypeEnums.NORMAL.getTypeId() == ladderTypeId) {
	    if (TargetCalTypeEnum.AMOUNT.getValue().equalsIgnoreCase(targetcaltype)) {
		// A NORMAL ladder with an amount target fixes rebatetype to the percentage value. Other
		// NORMAL targets leave it editable.
		this.getModel().setValue("rebatetype", RebateTypeEnum.percentage.getValue());
		this.getView().setEnable(Boolean.FALSE, "rebatetype");
	    } else {
		this.getView().setEnable(Boolean.TRUE, "rebatetype");
	    }
	} else {
	    this.getView().setEnable(Boolean.TRUE, "rebatetype");
	}

	final ComboEdit rebateTypeControl = this.getView().getControl("rebatetype");
	Set<String> valueSet = new HashSet<>(1);
	valueSet.add(RebateTypeEnum.fixedamount.getValue());
	// The fixed-amount option is shown only for the UNCONDITION ladder type and hidden for all
	// others.
	if (LadderTypeEnums.UNCONDITION.getTypeId() == ladderTypeId) {
	    ComboItemHelper.setItemVisible(rebateTypeControl, valueSet, true);
	} else {
	    ComboItemHelper.setItemVisible(rebateTypeControl, valueSet, false);
	}
	// With childtype B, the signing entry is a copy of the income entry, so its own add and delete
	// buttons are disabled.
	if ("B".equalsIgnoreCase(kpi.getString("childtype"))) {
	    // “签约关联客户”不需填写，禁用新增和删除
	    this.getView().setEnable(Boolean.FALSE, new String[] {"addsigncus"});
	    this.getView().setEnable(Boolean.FALSE, new String[] {"deletesigncus"});
	} else {
	    // “签约关联客户”可新增和删除
	    this.getView().setEnable(Boolean.TRUE, new String[] {"addsigncus"});
	    this.getView().setEnable(Boolean.TRUE, new String[] {"deletesigncus"});
	}
	// Runs last, so the formula query uses the rebatetype value set above.
	updateFormulaByKpi();
    }

    // 检查maxKey的值，对后一行的minKey的值进行更新
    private void handleMaxEntryKeyChanged(PropertyChangedArgs e, String maxKey) {
	// Only the first change is read. The row, new value and old value all come from it.
	int row = e.getChangeSet()[0].getRowIndex();
	Object newValue = e.getChangeSet()[0].getNewValue();
	Object oldValue = e.getChangeSet()[0].getOldValue();
	// Derives the paired min field: maxamount gives minamount, maxachive gives minachive, maxqty
	// gives minqty.
	String minKey = maxKey.replace("max", "min");
	// 序时：if(当前行新`max`值>当前行`min`值)
	BigDecimal maxValue = (BigDecimal) newValue;
	// Null or zero counts as "no max". Zero is also what createNewFormulaEntry puts in every row.
	if (maxValue == null || BigDecimal.ZERO.compareTo(maxValue) == 0) {
	    return;
	}
	BigDecimal minValue = (BigDecimal) getValue(minKey, row);
	// If the max does not exceed the row's min, the old value is put back. Example: min 10 with
	// new max 5 restores the previous max, without firing this handler again.
	if (minValue == null || maxValue.compareTo(minValue) > 0) {
	    setNextLevelMinByMax(minKey, maxKey, maxValue, oldValue, row);
	} else {
	    setValue(maxKey, oldValue, row, false);
	}
    }

    /**
     * Makes the next row's min equal this row's max when the next row allows it. Example: row 0
     * max 100 and row 1 max 200 sets row 1 min to 100.
     */
    private void setNextLevelMinByMax(String minKey, String maxKey, BigDecimal maxValue, Object oldValue, int row) {
	int nextRow = row + 1;
	// 判断后一行是否存在，如果不存在，则不对后一行进行更新
	if (this.getModel().getEntryRowCount("entryentity") <= nextRow) {
	    return;
	}
	BigDecimal nextMaxValue = (BigDecimal) getValue(maxKey, nextRow);
	if (nextMaxValue == null || BigDecimal.ZERO.compareTo(nextMaxValue) == 0) {
	    // If the next row has no max yet, its min simply follows this max.
	    setValue(minKey, maxValue, nextRow);
	} else {
	    // A max at or above the next row's max would overlap it. Example: row 0 max 250 with row 1
	    // max 200 clears both row 0's max and row 1's min.
	    if (maxValue.compareTo(nextMaxValue) >= 0) {
		setValue(maxKey, null, row);
		setValue(minKey, null, nextRow);
	    } else {
		setValue(minKey, maxValue, nextRow);
	    }
	}
    }

    /**
     * 更新权益产品的产品分类
     * 
     * @param productModel: 权益产品组中选择的产品型号
     * @param firstClass 分类字段标识
     * @param secondClass 分类字段标识
     * @param thirdClass 分类字段标识
     * @param fourthClass 分类字段标识
     * @param rowIndex:    表体权益产品组的索引值
     */
    private void updateProductModelEntryValues(DynamicObject productModel, String firstClass, String secondClass,
	    String thirdClass, String fourthClass, int rowIndex) {
	// Takes the chosen product model's ancestors from the database into the row's class columns,
	// clears the columns below its level, and rebuilds the row's secondary class rows.
	Map<Integer, String> classMap = itemClassLevelMap();
	HorizontChildHelper horizontChildHelper = new HorizontChildHelper();
	DynamicObjectCollection itemClassEntity = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("itemclassentity");
	long classId = DynamicObjectUtils.getPkValue(productModel);
	// An empty chain list ends the update before any column changes.
	List<List<Long>> levelList = horizontChildHelper.ShowHighLevels("mdr_item_class", classId);
	if (CollectionUtils.isEmpty(levelList)) {
	    return;
	}
	DynamicObject itemClassInfo = getItemClass(classId);
	if (itemClassInfo == null) {
	    return;
	}
	int level = itemClassInfo.getInt("level");
	long parentId = classId;
	// The loop runs once per level, starting with the class itself and walking up through parent.
	// Example: a level-3 class sets thirdclass to itself, secondclass to its parent and firstclass
	// to its grandparent.
	for (int i = 0; i < level; i++) {
	    DynamicObject parentItemClass = getItemClass(parentId);
	    if (parentItemClass == null) {
		break;
	    }
	    int parentLevelId = parentItemClass.getInt("level");
	    // Ancestors deeper than level 5 have no column and are only stepped over. A level-7 class
	    // uses its first two passes to reach its level-5 ancestor.
	    if (parentLevelId > maxItemClassLevel) {
		DynamicObject parent = parentItemClass.getDynamicObject("parent");
		if (parent != null) {
		    parentId = Long.parseLong(parent.getPkValue().toString());
		}
		continue;
	    }
	    // 将上级分类中的值保存到各个分类字段中
	    this.getModel().setValue(classMap.get(parentLevelId), parentId, rowIndex);
	    DynamicObject parent = parentItemClass.getDynamicObject("parent");
	    if (parent != null) {
		parentId = Long.parseLong(parent.getPkValue().toString());
	    }
	}
	// 将当前层级以下的分类字段置空
	if (level < maxItemClassLevel) {
	    // Example: a level-3 class clears fourthclass and productmodel, leaving only the columns
	    // up to its own level.
	    for (int i = level + 1; i <= maxItemClassLevel; i++) {
		String value = classMap.get(i);
		if (value != null) {
		    this.getModel().setValue(value, null, rowIndex);
		}
	    }
	}

	// Fetches the same chains as levelList above, this time to rebuild the row's secondary class
	// rows.
	List<List<Long>> childLevelList = horizontChildHelper.ShowHighLevels("mdr_item_class", classId);
	if (!CollectionUtils.isEmpty(childLevelList)) {
	    Map<Integer, String> subClassMap = parentItemClassLevelMap();
	    DynamicObject itemClassValue = itemClassEntity.get(rowIndex);
	    DynamicObjectCollection itemClassSubEntity = itemClassValue.getDynamicObjectCollection("subentryentity");
	    itemClassSubEntity.clear();
	    for (List<Long> levelDetail : childLevelList) {
		DynamicObject addValue = itemClassSubEntity.addNew();
		int maxLevel = levelDetail.size() > maxItemClassLevel ? maxItemClassLevel : levelDetail.size();
		// A chain runs from its lowest class up to the top, so its last maxLevel ids fill the
		// columns of levels maxLevel down to 1; classes deeper than level 5 have no column.
		int columnLevel = maxLevel;
		for (int i = levelDetail.size() - maxLevel; i < levelDetail.size(); i++) {
		    addValue.set(subClassMap.get(columnLevel) + "_id", levelDetail.get(i));
		    columnLevel = columnLevel - 1;
		}
	    }
	    itemClassValue.set("subentryentity", itemClassSubEntity);
	}
	// Writes the changed row back through the model and refreshes only that row.
	this.getModel().setValue("itemclassentity", itemClassEntity, rowIndex);
	this.getView().updateView("itemclassentity", rowIndex);
    }

    /**
     * Returns the first class with the given id, or null when there is none.
     */
    private DynamicObject getItemClass(long classId) {
	QFilter filter = new QFilter("id", "=", classId);
	return ORM.create().queryOne("mdr_item_class", filter.toArray());
    }

    // 二次分类中的物料分类映射
    private Map<Integer, String> parentItemClassLevelMap() {
	// Sub-row column for each class level, 1 at the top to 5 for the product model. Callers append
	// "_id" to set the column by id.
	Map<Integer, String> map = new HashMap<>(maxItemClassLevel);
	map.put(1, "subfirstclass");
	map.put(2, "subsecondclass");
	map.put(3, "subthirdclass");
	map.put(4, "subfourthclass");
	map.put(5, "subproductmodel");
	return map;
    }

    // 物料分类映射
    private Map<Integer, String> itemClassLevelMap() {
	// Product-row column for each class level, 1 at the top to 5 for the product model.
	Map<Integer, String> map = new HashMap<>(maxItemClassLevel);
	map.put(1, "firstclass");
	map.put(2, "secondclass");
	map.put(3, "thirdclass");
	map.put(4, "fourthclass");
	map.put(5, "productmodel");
	return map;
    }

    /**
     * 获取该分类的上级分类
     */
    public long getParentItemClassId(long itemClassId) {
	// Returns the parent's id only for a class of level 5 or less. A deeper class, a missing class
	// or a top class all give 0.
	long parentId = 0;
	QFilter filter = new QFilter("id", "=", itemClassId);
	DynamicObject itemClass = ORM.create().queryOne("mdr_item_class", filter.toArray());
	if (itemClass != null && itemClass.getInt("level") <= maxItemClassLevel) {
	    DynamicObject parent = itemClass.getDynamicObject("parent");
	    if (parent != null) {
		parentId = Long.parseLong(parent.getPkValue().toString());
	    }
	}
	return parentId;
    }

    /**
     * 外部渠道变化后，更新对应渠道的客户渠道二次分类值
     * 
     * @param changeData：用于获取表体索引值
     * @param ef_customer：关键字
     * @param ef_firstclass：关键字
     * @param ef_secclass：关键字
     * @param ef_channel：关键字
     * @param channelEntry：表体key
     */
    private void updateChannelEntryValues(ChangeData[] changeData, String ef_customer, String ef_firstclass,
	    String ef_secclass, String ef_channel, String channelEntry) {
	// Fills the customer and both channel class columns of each changed row from the newly chosen
	// channel. Changes to an empty channel are skipped.
	if (changeData == null || changeData.length == 0) {
	    return;
	}
	List<String> entryKeyList = getChannelEntryCollectionKeyList(channelEntry, ef_customer, ef_firstclass,
		ef_secclass, ef_channel);

	for (ChangeData changeItem : changeData) {
	    int rowIndex = changeItem.getRowIndex();
	    DynamicObject value = (DynamicObject) changeItem.getNewValue();
	    if (value == null) {
		continue;
	    }
	    DynamicObjectCollection channelClassEntity = value.getDynamicObjectCollection("channelclassentity");
	    DynamicObject secclass = null;
	    long classifyId = 0;
	    // Takes the channel class under the basic classification standard. If there is none,
	    // secClassId stays 0 and so does its parent.
	    for (DynamicObject channelClass : channelClassEntity) {
		DynamicObject classify = channelClass.getDynamicObject("classstandard");
		if (classify == null) {
		    continue;
		}
		classifyId = Long.parseLong(classify.getPkValue().toString());
		if (classifyId == basicClassId) {
		    secclass = channelClass.getDynamicObject("channelclass");
		    break;
		}
	    }
	    // The chosen class is treated as the second level, and its parent in ocdbd_channel_class
	    // as the first.
	    Object secPkValue = secclass == null ? 0L : secclass.getPkValue();
	    long secClassId = secPkValue == null ? 0 : Long.parseLong(secPkValue.toString());
	    long parentId = getParentChannelClass(secClassId);
	    // The customer part of the key is the channel's own id, matching what is written into the
	    // customer field below. So the key reads channel_first_second_channel.
	    String key = String.format("%s_%s_%s_%s", value.getPkValue(), parentId, secClassId,
		    DynamicObjectUtils.getPkValue(value));
	    // A channel whose full key already exists in the entry is not filled again, and its
	    // customer and class columns keep their prior values.
	    if (entryKeyList.contains(key))
		continue;
	    // The new key is recorded at once, so a second change in the same set with the same key is
	    // also skipped.
	    entryKeyList.add(key);
	    this.getModel().setValue(ef_customer, value.getPkValue(), rowIndex);
	    this.getModel().setValue(ef_secclass, secClassId, rowIndex);
	    this.getModel().setValue(ef_firstclass, parentId, rowIndex);
	    this.getView().updateView(channelEntry, rowIndex);

	    // 指标子类型为B时，签约关联客户按收益关联客户重新生成
	    DynamicObject kpi = (DynamicObject) this.getModel().getValue("kpi");
	    // Only income-entry changes under a childtype-B kpi rebuild the signing entry. The rebuild
	    // runs once for each changed row.
	    if (kpi == null || !"incomecusentity".equals(channelEntry)
		    || !"B".equalsIgnoreCase(kpi.getString("childtype"))) {
		continue;
	    }
	    DynamicObjectCollection signEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity1");
	    signEntity.clear();
	    DynamicObjectCollection cusEntity = this.getView().getModel().getDataEntity(true)
		    .getDynamicObjectCollection("incomecusentity");
	    for (DynamicObject cus : cusEntity) {
		DynamicObject addSignObj = signEntity.addNew();
		addSignObj.set("signcustomer", cus.getDynamicObject("benefitcustomer"));
		addSignObj.set("schannelfirstclass", cus.getDynamicObject("bchannelfirstclass"));
		addSignObj.set("schannelsecclass", cus.getDynamicObject("bchannelsecclass"));
		addSignObj.set("signchannel", cus.getDynamicObject("benefitchannel"));
	    }
	    this.getView().updateView("incomecusentity1");
	}
    }

    // 获取不重复的渠道数据保存成的清单
    private List<String> getChannelEntryCollectionKeyList(String channelEntry, String ef_customer,
	    String ef_firstclass, String ef_secclass, String ef_channel) {
	DynamicObjectCollection channelEntryCollection = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection(channelEntry);
	List<String> entryKeyList = new ArrayList<>(channelEntryCollection.size());
	for (DynamicObject entry : channelEntryCollection) {
	    String key = String.format("%s_%s_%s_%s", DynamicObjectUtils.getPkValue(entry, ef_customer),
		    DynamicObjectUtils.getPkValue(entry, ef_firstclass),
		    DynamicObjectUtils.getPkValue(entry, ef_secclass),
		    DynamicObjectUtils.getPkValue(entry, ef_channel));
	    if (!entryKeyList.contains(key)) {
		entryKeyList.add(key);
	    }
	}
	return entryKeyList;
    }

    /**
     * 获取渠道的一级分类id
     */
    public long getParentChannelClass(long id) {
	// Returns the parent id of the channel class, or 0 when the class or its parent is missing.
	long parentId = 0;
	QFilter filter = new QFilter("id", "=", id);
	DynamicObject channelClass = ORM.create().queryOne("ocdbd_channel_class", filter.toArray());
	if (channelClass != null) {
	    DynamicObject parent = channelClass.getDynamicObject("parent");
	    if (parent != null) {
		parentId = Long.parseLong(parent.getPkValue().toString());
	    }
	}
	return parentId;
    }

    // 根据指标和返利类型获取返利公式
    private void updateFormulaByKpi() {
	DynamicObject kpi = (DynamicObject) this.getModel().getValue("kpi");
	if (kpi == null) {
	    return;
	}
	String rebateType = (String) this.getModel().getValue("rebatetype");
	DynamicObject ladderType = kpi.getDynamicObject("laddertype");
	// A kpi without a ladder type queries formulas with ladder type id 0.
	long ladderTypeId = ladderType == null ? 0 : ladderType.getLong("id");
	String targetCalType = kpi.getString("targetcaltype");
	updateFormula(rebateType, ladderTypeId, targetCalType);
    }

    // 查询已审核且启用的返利公式并更新到表头
    private void updateFormula(String rebateType, long ladderTypeId, String targetCalType) {
	// All five conditions must match. queryOne returns a single formula even if several qualify.
	QFilter filter = new QFilter("laddertype", "=", ladderTypeId);
	filter.and(new QFilter("rebatetype", "=", rebateType));
	filter.and(new QFilter("targetcaltype", "=", targetCalType));
	filter.and(new QFilter("enable", "=", "1"));
	filter.and(new QFilter("status", "=", "C"));
	DynamicObject formula = ORM.create().queryOne("ocdbd_formula", filter.toArray());
	if (formula != null) {
	    this.getModel().setValue("explication", formula.get("explication"));
	    this.getModel().setValue("formula", formula.getPkValue());
	    this.getView().updateView("formula");
	} else {
	    this.getModel().setValue("explication", null);
	}
    }

    /**
     * 当公式级别变化后，清空分录并按级别重新生成
     */
    private void createNewFormulaEntry(int formulalevel) {
	DynamicObjectCollection formulaList = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("entryentity");
	// The old rows are dropped first, so the entry always ends up with exactly formulalevel rows.
	// Zero or a negative level leaves it empty.
	formulaList.clear();
	for (int i = 0; i < formulalevel; i++) {
	    // All six bounds start at zero, which the max handlers treat as unset.
	    DynamicObject formula = formulaList.addNew();
	    formula.set("minachive", BigDecimal.ZERO);
	    formula.set("maxachive", BigDecimal.ZERO);

	    formula.set("minamount", BigDecimal.ZERO);
	    formula.set("maxamount", BigDecimal.ZERO);

	    formula.set("minqty", BigDecimal.ZERO);
	    formula.set("maxqty", BigDecimal.ZERO);
	}
	this.getModel().setValue("entryentity", formulaList);
	// 更新分录
	this.getView().updateView("entryentity");
    }

    /**
     * Locks the formula grid. With target B every bound is read-only; otherwise row 0 edits min
     * and max, middle rows edit max only, and the last row's max is locked.
     */
    protected final void setFormulaEntryEnable(DynamicObjectCollection formulaList, boolean targetSetting) {
	if (CollectionUtils.isEmpty(formulaList)) {
	    return;
	}
	// Example: three rows give row 0 min and max editable, row 1 max only, and row 2 nothing. A
	// single row leaves only its min editable, because it is also the last row.
	int lastLevel = formulaList.size() - 1;
	if (targetSetting) {
	    String target = (String) this.getModel().getValue("target");
	    // targetSetting false skips this check and always applies the row pattern.
	    if ("B".equalsIgnoreCase(target)) {
		// 将所有的min同max都设置为灰，只读
		for (int i = 0; i <= lastLevel; i++) {
		    this.getView().setEnable(Boolean.FALSE, i, new String[] {"minachive", "minamount", "minqty"});
		    this.getView().setEnable(Boolean.FALSE, i, new String[] {"maxachive", "maxamount", "maxqty"});
		}
		return;
	    }
	}

	// 第一行min同max都是可以的
	this.getView().setEnable(Boolean.TRUE, 0, new String[] {"minachive", "minamount", "minqty"});
	this.getView().setEnable(Boolean.TRUE, 0, new String[] {"maxachive", "maxamount", "maxqty"});

	for (int i = 1; i <= lastLevel; i++) {
	    // min设置为不可用，max设置为可用
	    this.getView().setEnable(Boolean.FALSE, i, new String[] {"minachive", "minamount", "minqty"});
	    this.getView().setEnable(Boolean.TRUE, i, new String[] {"maxachive", "maxamount", "maxqty"});
	}

	// Runs after the loop, so it overrides the editable max set for the last row.
	this.getView().setEnable(Boolean.FALSE, lastLevel, new String[] {"maxachive", "maxamount", "maxqty"});

    }

    protected void setFormulaEntryEnable(DynamicObjectCollection formulaList) {
	// The default form also applies the target B check.
	this.setFormulaEntryEnable(formulaList, true);
    }

    public void addF7Listeners(String[] f7Keys) {
	for (String key : f7Keys) {
	    // The generic getControl result is assigned to BasedataEdit, so a key naming another
	    // control type fails here at runtime.
	    BasedataEdit basedataEdit = this.getView().getControl(key);
	    basedataEdit.addBeforeF7SelectListener(this);
	}
    }

}
