/*
 * Drives the rebate policy bill form: it fills default organisation and unit values, limits and
 * checks lookup choices, and keeps the ladder entries consistent as the user edits them. Choosing
 * a KPI resets every entry and copies the KPI's ladder, scope and calculation settings onto the
 * header. Each minimum or maximum edit is checked against its own row and the adjacent ladder
 * step, and a rejected value is put back. Condition-group rows share a "group" number: rows with
 * the same number form one condition group, and adding, editing or deleting rows keeps that
 * numbering consistent. Operations and the dialogs they open add rows, and rows that are already
 * saved are locked or protected during quick change.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.occpic.CalScopeType;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.occpic.business.rebate.RebateHelper;

public class RebatePolicyEdit extends OcbaseBillPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every field listed here goes through beforeF7Select below; "kpi" has no case there, so
        // only the base class sees its selection.
        addF7Listener(this, "conditongroup", "channelclass", "channel", "customerclass", "customer", "itemclass", "item", "materialclass", "material", "kpi"
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Set once either default is written, so referenced objects are reloaded at most once,
        // after both defaults.
        boolean isRequireLoadRefence = false;
        DynamicObject policy = this.getModel().getDataEntity();
        long bizOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(policy, "bizorg");
        // The balance organisation is filled from the settlement organisation of the business
        // organisation, but only when a business organisation is set and no balance organisation
        // was given.
        if (bizOrgId > 0 && policy.getDynamicObject("balanceorg") == null) {
            long accountOrgId = ReturnOrderHelper.getSettleOrgIdBySaleOrg(bizOrgId);
            if (accountOrgId > 0) {
                DynamicObjectUtils.setDynamicObjectLPkValue(policy, "balanceorg", accountOrgId);
                isRequireLoadRefence = true;
            }
        }
        // A blank unit gets the fixed unit id 11.
        if (policy.getDynamicObject("unit") == null) {
            DynamicObjectUtils.setDynamicObjectLPkValue(policy, "unit", 11L);
            isRequireLoadRefence = true;
        }
        // The defaults above write only primary keys, so the referenced objects are loaded here to
        // fill the rest of the referenced data.
        if (isRequireLoadRefence) {
            BusinessDataServiceHelper.loadRefence(new Object[]{policy}, policy.getDynamicObjectType());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Each entry row may hold only one condition group, so groups already used in
            // itemformulaentity are hidden from the lookup.
            case "conditongroup": {
                //过滤掉已经选择了的条件组
                addF7DistinctFilter(e, "itemformulaentity", "conditongroup");
                break;
            }
            // Each class field is paired with its member field on the same row, for example
            // channelclass with channel; the lookup for one side is refused while the other side
            // holds a value.
            case "channelclass": {
                mutexBeforeF7Select(e, key, "channel", "incomecusentity",
                    ResManager.loadKDString("渠道分类与渠道只能维护一个。", "RebatePolicyEdit_0", "occ-occpic-formplugin"));
                break;
            }
            case "channel": {
                mutexBeforeF7Select(e, key, "channelclass", "incomecusentity",
                    ResManager.loadKDString("渠道分类与渠道只能维护一个。", "RebatePolicyEdit_0", "occ-occpic-formplugin"));
                break;
            }
            case "customerclass": {
                mutexBeforeF7Select(e, key, "customer", "incomecusentity",
                    ResManager.loadKDString("客户分类与客户只能维护一个。", "RebatePolicyEdit_1", "occ-occpic-formplugin"));
                break;
            }
            case "customer": {
                mutexBeforeF7Select(e, key, "customerclass", "incomecusentity",
                    ResManager.loadKDString("客户分类与客户只能维护一个。", "RebatePolicyEdit_1", "occ-occpic-formplugin"));
                break;
            }
            case "itemclass": {
                mutexBeforeF7Select(e, key, "item", "itemclassentity",
                    ResManager.loadKDString("商品分类与商品只能维护一个。", "RebatePolicyEdit_2", "occ-occpic-formplugin"));
                break;
            }
            case "item": {
                mutexBeforeF7Select(e, key, "itemclass", "itemclassentity",
                    ResManager.loadKDString("商品分类与商品只能维护一个。", "RebatePolicyEdit_2", "occ-occpic-formplugin"));
                break;
            }
            case "materialclass": {
                mutexBeforeF7Select(e, key, "material", "itemclassentity",
                    ResManager.loadKDString("物料分类与物料只能维护一个。", "RebatePolicyEdit_3", "occ-occpic-formplugin"));
                break;
            }
            case "material": {
                mutexBeforeF7Select(e, key, "materialclass", "itemclassentity",
                    ResManager.loadKDString("物料分类与物料只能维护一个。", "RebatePolicyEdit_3", "occ-occpic-formplugin"));
                break;
            }
        }
    }

    /**
     * When otherKey on the event's row already has a value, the lookup is cancelled with the given
     * message. Otherwise the lookup hides every id already picked for currentKey in any row of
     * entity, so the same value cannot be chosen twice.
     */
    private void mutexBeforeF7Select(BeforeF7SelectEvent e, String currentKey, String otherKey, String entity, String message) {
        if (this.getValue(otherKey, e.getRow()) != null) {
            this.getView().showMessage(message);
            e.setCancel(true);
        } else {
            addF7DistinctFilter(e, entity, currentKey);
        }
    }

    /**
     * 获取分录指定字段，集合作为F7条件参数。
     */
    private void addF7DistinctFilter(BeforeF7SelectEvent e, String entity, String f7) {
        // Collects the f7 primary key from every row of the entry, so the lookup cannot return a
        // value already used in that column.
        Set<Long> idSet = getModel().getEntryEntity(entity).stream()
            .map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, f7)).collect(Collectors.toSet());
        // With no existing rows the set is empty and no filter is added, so the lookup shows
        // everything.
        if (!CollectionUtils.isEmpty(idSet)) {
            F7Utils.addF7Filter(e, new QFilter("id", "not in", idSet));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is read, so this assumes a single-cell change per
        // event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = this.getRowIndex(e);
        switch (key) {
            case "kpi":
                kpiChanged((DynamicObject) newValue);
                break;
            case "conditongroup":
            case "itemblqty":
            case "itemblamount":
                // Condition group, base quantity and base amount are shared by the whole group.
                // The new value is written to every other row with the same group number. For
                // example, with groups [1,2,2] and row 1 edited, row 2 gets the same value.
                int[] indexArray = findSameGroupIndexArrayForItemFormulaEntity(rowIndex);
                for (int index : indexArray) {
                    if (index != rowIndex) {
                        //当条件组信息改变时，同步本组下的其他分录
                        setValue(key, newValue, index, false);
                    }
                }
                break;
            case "maxamount":
            case "maxachive":
            case "maxqty":
            case "itemmaxamount":
            case "itemmaxachive":
            case "itemmaxqty":
                handleMaxEntryKeyChanged(e, key);
                break;
            case "minamount":
            case "minachive":
            case "minqty":
            case "itemminamount":
            case "itemminachive":
            case "itemminqty":
                handleMinEntryKeyChanged(e, key);
                break;
        }
        // Runs for every property, including those not handled by the switch above.
        this.propertyChanged2QuickChange(e);
    }

    /**
     * 删除entity的所有行。如果isAddFist为true，则增加一行
     */
    private void clearEntity(String entity, boolean isAddFist) {
        this.getModel().deleteEntryData(entity);
        if (isAddFist) {
            // A first condition-group row must start as group 1, because group numbers are read
            // back with an int cast and later rows count up from it.
            if ("itemformulaentity".equals(entity)) {
                getModel().insertEntryRow("itemformulaentity", 0);
                this.setValue("group", 1, 0);
            } else {
                this.getModel().createNewEntryRow(entity);
            }
        }
    }

    private void kpiChanged(DynamicObject kpi) {
        // All four entries are cleared and rebuilt below for either case, so any rows entered
        // under an earlier KPI are always dropped.
        clearEntity("incomecusentity", kpi != null);
        clearEntity("entryentity", false);
        clearEntity("itemclassentity", false);
        clearEntity("itemformulaentity", false);
        this.setValue("rebateclass", kpi == null ? null : kpi.get("rebateclass"));
        if (kpi == null) {
            //KPI要素清空，清空分录，并给主要素字段赋值为空
            clearEntity("incomecusentity", false);
            clearEntity("entryentity", false);
            clearEntity("itemclassentity", false);
            clearEntity("itemformulaentity", false);
            this.setValue("rebateclass", null);
            this.setValue("laddertype", null);
            this.setValue("targetcaltype", null);
            this.setValue("rebatetype", null);
            this.setValue("calscopetype", null);
            this.setValue("calbilltype", null);
        } else {
            // A chosen KPI always leaves one blank row in incomecusentity. Its scope type then
            // decides the other entries: ALL gives one blank row in entryentity and
            // itemclassentity, GROUP gives one itemformulaentity row set to group 1, and any other
            // or unparsed scope leaves all three empty.
            this.clearEntity("incomecusentity", true);
            CalScopeType calScopeType = CalScopeType.parse(kpi.getString("calscopetype"));
            if (calScopeType != null) {

                switch (calScopeType) {
                    case ALL:
                        this.clearEntity("entryentity", true);
                        this.clearEntity("itemclassentity", true);
                        this.clearEntity("itemformulaentity", false);
                        break;
                    case GROUP:
                        this.clearEntity("entryentity", false);
                        this.clearEntity("itemclassentity", false);
                        this.clearEntity("itemformulaentity", true);
                        break;
                    default:
                        break;
                }
            } else {
                this.clearEntity("entryentity", false);
                this.clearEntity("itemclassentity", false);
                this.clearEntity("itemformulaentity", false);
            }
            // The KPI's ladder type, target calculation type, rebate type, scope and bill type are
            // copied to the header, where the other handlers read them.
            this.setValue("rebateclass", kpi.get("rebateclass"));
            this.setValue("laddertype", kpi.get("laddertype"));
            this.setValue("targetcaltype", kpi.get("targetcaltype"));
            this.setValue("rebatetype", kpi.get("rebatetype"));
            this.setValue("calscopetype", kpi.get("calscopetype"));
            this.setValue("calbilltype", kpi.get("calbilltype"));
        }
    }

    /**
     * Checks a new minimum in entryentity or itemformulaentity against the same row's maximum and
     * the previous row's maximum. A rejected minimum is put back to its old value. A cleared
     * minimum is treated as zero.
     */
    private void handleMinEntryKeyChanged(PropertyChangedArgs e, String minKey) {
        int row = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Derives the partner field name, e.g. "itemminqty" becomes "itemmaxqty".
        String maxKey = minKey.replace("min", "max");
        BigDecimal minValue = (BigDecimal) newValue;
        if (minValue == null) {
            minValue = BigDecimal.ZERO;
        }
        BigDecimal maxValue = (BigDecimal) getValue(maxKey, row);
        boolean isMinRight = true;
        //最小值不小于本层非零的最大值时不合格
        if (maxValue != null && BigDecimal.ZERO.compareTo(maxValue) != 0 && minValue.compareTo(maxValue) >= 0) {
            isMinRight = false;
        }
        if (!isMinRight) {
            //如果资格不合格，则将最小值恢复成原有数据
            this.setValue(minKey, oldValue, row, false);
        }
        //处理上级阶梯的最大只是否与本层的最小值冲突
        if (row > 0) {
            // Condition-group keys contain "item". Their previous row counts only when it belongs
            // to the same group, because each group has its own ladder.
            if (minKey.contains("item")) {
                //condition
                if ((int) getValue("group", row) == (int) getValue("group", row - 1)) {
                    BigDecimal lastMaxValue = (BigDecimal) getValue(maxKey, row - 1);
                    // Example: previous step maximum 100, new minimum 80, so the minimum is
                    // reverted to keep the steps from overlapping.
                    if (lastMaxValue != null && BigDecimal.ZERO.compareTo(lastMaxValue) != 0
                        && minValue.compareTo(lastMaxValue) < 0) {
                        this.setValue(minKey, oldValue, row, false);
                    }
                }
            } else {
                //income
                BigDecimal lastMaxValue = (BigDecimal) getValue(maxKey, row - 1);
                if (lastMaxValue != null && BigDecimal.ZERO.compareTo(lastMaxValue) != 0
                    && minValue.compareTo(lastMaxValue) < 0) {
                    this.setValue(minKey, oldValue, row, false);
                }
            }
        }
    }

    /**
     * Changes the row's maximum to a new value after checking it against the row's minimum, then
     * moves the next step's minimum to meet it.
     */
    private void handleMaxEntryKeyChanged(PropertyChangedArgs e, String maxKey) {
        int row = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String minKey = maxKey.replace("max", "min");
        BigDecimal maxValue = (BigDecimal) newValue;
        // A null or zero maximum means unbounded, so it is accepted without checks. A non-zero
        // maximum must be strictly greater than the row's minimum; a minimum cleared to null
        // bounds nothing.
        if (maxValue != null && BigDecimal.ZERO.compareTo(maxValue) != 0) {
            BigDecimal minValue = (BigDecimal) getValue(minKey, row);
            if (minValue != null && !(maxValue.compareTo(minValue) > 0)) {
                //如果资格不合格，则将最大值恢复成原有数据
                this.setValue(maxKey, oldValue, row);
            } else {
                //处理下级阶梯的最小值是否与本层的最大值冲突
                setNextLevelMinByMax(minKey, maxKey, maxValue, oldValue, row);
            }
        }
    }

    /**
     * Works on the row after the edited row, in entryentity or, for "item" keys,
     * itemformulaentity. Nothing happens when there is no next row, or when a condition-group next
     * row is in another group.
     */
    private void setNextLevelMinByMax(String minKey, String maxKey, BigDecimal maxValue, Object oldValue, int row) {
        //处理下级阶梯的最小值是否与本层的最大值冲突
        int nextRow = row + 1;
        String entity = minKey.contains("item") ? "itemformulaentity" : "entryentity";
        if (this.getModel().getEntryRowCount(entity) > nextRow) {
            if (entity.equals("itemformulaentity")) {
                //找出该阶梯的所有同组的indexSet，看下nextRow是否在这个里面，如果不是，则不用处理
                int[] indexArray = findSameGroupIndexArrayForItemFormulaEntity(row);
                // Arrays.binarySearch assumes indexArray is sorted in ascending order.
                if (Arrays.binarySearch(indexArray, nextRow) < 0) {
                    return;
                }
            }
            // Example: new maximum 100. If the next row's maximum is 80, this row's maximum and
            // the next row's minimum are both cleared. If it is 200 or zero, the next row's
            // minimum becomes 100.
            BigDecimal nextMaxValue = (BigDecimal) getValue(maxKey, nextRow);
            //如果下级的max也比本次的new max小，则判定为非法数据；清空本层的最大，下层的最小。
            if (nextMaxValue != null && BigDecimal.ZERO.compareTo(nextMaxValue) != 0
                && maxValue.compareTo(nextMaxValue) >= 0) {
                this.setValue(maxKey, null, row);
                this.setValue(minKey, null, nextRow);
            } else {
                //否则让下级的min等于本层的max
                this.setValue(minKey, maxValue, nextRow);
            }
        }
    }

    /**
     * Returns the indexes of the contiguous run of rows whose group equals the given row's group.
     * Rows above are added nearest first, so the result can be out of order. For example, with
     * groups [1,2,2,2,3] and rowIndex 3, the result is [2,1,3].
     */
    private int[] findSameGroupIndexArrayForItemFormulaEntity(int rowIndex) {
        List<Integer> groupIndexes = new ArrayList<>(10);
        int group = (int) getValue("group", rowIndex);
        //向上查找同级
        for (int i = rowIndex - 1; i >= 0 && group == (int) getValue("group", i); i--) {
            groupIndexes.add(i);
        }
        groupIndexes.add(rowIndex);
        //向下查找同级
        int itemFormulaEntitySize = getModel().getEntryRowCount("itemformulaentity");
        for (int i = rowIndex + 1; i < itemFormulaEntitySize && group == (int) getValue("group", i); i++) {
            groupIndexes.add(i);
        }
        return groupIndexes.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "productadd":
                //条件组
                showConditonGroupAddView();
                break;
            // The platform has already appended an empty row, so it takes the group number of the
            // row before it plus one, or 1 when it is the only row. For example, with groups
            // [1,1,2] plus a new row, the new row gets group 3.
            case "groupadd": {
                //条件组阶梯
                int itemFormulaEntitySize = getModel().getEntryRowCount("itemformulaentity");
                int group = 1;
                if (itemFormulaEntitySize > 1) {
                    //最后一个的上一个阶梯
                    int last2Index = itemFormulaEntitySize - 2;
                    group = (int) getValue("group", last2Index);
                    group++;
                }
                int lastIndex = itemFormulaEntitySize - 1;
                this.setValue("group", group, lastIndex);
                break;
            }
            // Adds a ladder step to the current row's group. The loop moves from the current row
            // to the last row of that group, and the new row goes right after it. For example,
            // with groups [1,1,2] and the current row 0, the loop stops at row 1 and the new row
            // is inserted at 2.
            case "leveladd": {
                //条件组公式
                int itemFormulaEntitySize = getModel().getEntryRowCount("itemformulaentity");
                if (itemFormulaEntitySize > 0) {
                    int lastGroupIndex = getModel().getEntryCurrentRowIndex("itemformulaentity");
                    int nextGroupIndex = lastGroupIndex + 1;
                    while (nextGroupIndex < itemFormulaEntitySize
                        && (int) getValue("group", lastGroupIndex) == (int) getValue("group", lastGroupIndex + 1)) {
                        lastGroupIndex++;
                        nextGroupIndex++;
                    }
                    int insertIndex = lastGroupIndex + 1;
                    getModel().insertEntryRow("itemformulaentity", insertIndex);
                    //下面信息保持与上一级一致
                    this.setValue("group", getValue("group", lastGroupIndex), insertIndex, false);
                    this.setValue("itemblqty", getValue("itemblqty", lastGroupIndex), insertIndex, false);
                    this.setValue("itemblamount", getValue("itemblamount", lastGroupIndex), insertIndex, false);
                    this.setValue("conditongroup", getValue("conditongroup", lastGroupIndex), insertIndex, false);
                    this.setValue("itemblamount", getValue("itemblamount", lastGroupIndex), insertIndex, false);
                    this.setValue("itemblqty", getValue("itemblqty", lastGroupIndex), insertIndex, false);
                    // The new step's minimums start at the previous step's maximums, so the ladder
                    // continues without a gap.
                    this.setValue("itemminamount", getValue("itemmaxamount", lastGroupIndex), insertIndex, false);
                    this.setValue("itemminqty", getValue("itemmaxqty", lastGroupIndex), insertIndex, false);
                    this.setValue("itemminachive", getValue("itemmaxachive", lastGroupIndex), insertIndex, false);
                } else {
                    // With no rows yet, the first row is created as group 1.
                    getModel().insertEntryRow("itemformulaentity", 0);
                    this.setValue("group", 1, 0);
                }
                break;
            }
            case "itemformuladelete":
                handleItemFormulaDetele();
                break;
            // The platform has appended the new step as the last row. Its minimums are copied from
            // the maximums of the row before it. For example, with 3 rows, row 2 takes row 1's
            // maximums.
            case "newformularow": {
                //启用阶梯公式-添加子阶梯
                int formulaEntitySize = getModel().getEntryRowCount("entryentity");
                if (formulaEntitySize > 1) {
                    //复制上级
                    int lastIndex = formulaEntitySize - 1;
                    int last2Index = lastIndex - 1;
                    setValue("minamount", getValue("maxamount", last2Index), lastIndex, false);
                    setValue("minqty", getValue("maxqty", last2Index), lastIndex, false);
                    setValue("minachive", getValue("maxachive", last2Index), lastIndex, false);
                }
                break;
            }
            // After saving or submitting, blank rows are added back to any required entry left
            // empty, the same as when the KPI was chosen.
            case "save":
            case "submit":
                if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("incomecusentity"))) {
                    this.getModel().createNewEntryRow("incomecusentity");
                }
                if (CalScopeType.ALL.toString().equals(getStringValue("calscopetype"))) {
                    if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("itemclassentity"))) {
                        this.getModel().createNewEntryRow("itemclassentity");
                    }
                    if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                        this.getModel().createNewEntryRow("entryentity");
                    }
                }
                break;
            case "customergroup":
                // Opens a multi-select list of customer groups, filtered to enabled ones. The
                // selection comes back through closedCallBack under the "customergroup" action.
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("ocdbd_customgroup", true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "customergroup"));
                //只显示启用状态数据
                showParameter.setCustomParam("enable", Enable.ENABLE.toString());
                this.getView().showForm(showParameter);
                break;
            case "custompush":
                //自定义推送返利对象
                RebateHelper.showCustomPushTarget(getView(), new Object[]{this.getModel().getDataEntity().getPkValue()},
                        this.getStringValue("settperiod"), (Date) this.getValue("starttime"),
                        (Date) this.getValue("endtime"));
        }
    }

    /**
     * Does nothing without a KPI or a current condition-group row. Achievement and normal ladder
     * types delete the current row's whole group. Other types delete only the current row. Group
     * numbers after the deleted rows are renumbered first, while the indexes still point at the
     * same rows.
     */
    private void handleItemFormulaDetele() {
        DynamicObject kpi = this.getF7Value("kpi");
        if (kpi != null) {
            int curRowIndex = getModel().getEntryCurrentRowIndex("itemformulaentity");
            if (curRowIndex >= 0) {
                if (DynamicObjectUtils.getDynamicObjectLPkValue(kpi, "laddertype") == LadderTypeEnums.ACHIEVEMENT.getTypeId()
                    || DynamicObjectUtils.getDynamicObjectLPkValue(kpi, "laddertype") == LadderTypeEnums.NORMAL.getTypeId()) {
                    //删除当前行所在组的所有分录
                    int[] indexArray = findSameGroupIndexArrayForItemFormulaEntity(curRowIndex);
                    // Sorting puts the group's highest index last, which the renumbering below
                    // needs as its starting point.
                    indexArray = Arrays.stream(indexArray).sorted().toArray();
                    //更新删除规则级别后面的数据
                    handleGroupChangeOnDelete((int) getValue("group", curRowIndex), indexArray[indexArray.length - 1]);
                    this.getModel().deleteEntryRows("itemformulaentity", indexArray);
                } else {
                    //纯阶梯，删除一级
                    handleGroupChangeOnDelete((int) getValue("group", curRowIndex), curRowIndex);
                    getModel().deleteEntryRow("itemformulaentity", curRowIndex);
                }
            }
        }
    }

    /**
     * 处理条件组规则在删除时，条件组级别的变换
     *
     * @param deleteGroup     删除的组级别
     * @param lastDeleteIndex 删除的分录中的位置，该位置的上一个必须为删除组。此处需要从+1正向遍历
     */
    private void handleGroupChangeOnDelete(int deleteGroup, int lastDeleteIndex) {
        // Every later row with a group number above the deleted one is lowered by one, so the
        // numbers stay consecutive. For example, with groups [1,2,3] and group 2 deleted at row 1,
        // row 2 becomes group 2.
        int maxSize = getModel().getEntryRowCount("itemformulaentity");
        for (int i = lastDeleteIndex + 1; i < maxSize; i++) {
            int group = (int) getValue("group", i);
            if (group > deleteGroup) {
                setValue("group", group - 1, i);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        switch (evt.getActionId()) {
            // The condition group returned by the dialog goes into a new last row. Its group is
            // the previous row's group plus one, or 1 when it is the only row.
            case "productadd":
                if (evt.getReturnData() != null) {
                    getModel().createNewEntryRow("itemformulaentity");
                    //条件组
                    int itemFormulaEntitySize = getModel().getEntryRowCount("itemformulaentity");
                    int group = 1;
                    if (itemFormulaEntitySize > 1) {
                        //最后一个的上一个阶梯
                        int last2Index = itemFormulaEntitySize - 2;
                        group = (int) getValue("group", last2Index);
                        group++;
                    }
                    int lastIndex = itemFormulaEntitySize - 1;

                    this.setValue("group", group, lastIndex);
                    this.setValue("conditongroup", evt.getReturnData(), lastIndex);
                }
                break;
            case "customergroup": {
                if (evt.getReturnData() != null) {
                    //客户组
                    Set<Object> customerGroupIdSet = ((ListSelectedRowCollection) evt.getReturnData()).stream()
                            .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    if (!CollectionUtils.isEmpty(customerGroupIdSet)) {
                        DynamicObject[] customerGroupArray = QueryUtil.loadArray(customerGroupIdSet.toArray(),
                            "ocdbd_customgroup", new String[0]);
                        //根据客户组分录，加载渠道。交易对象中，渠道下数据不重复
                        Map<Long, DynamicObject> channelIdMap = Arrays.stream(customerGroupArray)
                                .flatMap(r -> r.getDynamicObjectCollection("commentryentity").stream())
                                .map(r -> DynamicObjectUtils.getDynamicObject(r, "channelid"))
                                .collect(Collectors.toMap(r -> DynamicObjectUtils.getPkValue(r), r -> r, (t1, t2) -> t1));
                        //移除交易对象现有的分录。根据标准，交易对象分录不会多重。分录的渠道+客户分类+客户 需要确保唯一。(目前仅有渠道，未实现客户分类+客户)
                        DynamicObjectCollection incomeCusEntityCol = getModel().getEntryEntity("incomecusentity");
                        // Channels already in the entry are removed from the map, so each channel
                        // is added once only. Rows without a channel are ignored by the filter.
                        Set<Long> existChannelIdSet = incomeCusEntityCol.stream()
                                .map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")).filter(r -> r > 0)
                                .collect(Collectors.toSet());
                        for (Long existChannelId : existChannelIdSet) {
                            channelIdMap.remove(existChannelId);
                        }
                        /*根据选中渠道增加，而不是当前选中的客户组数量。如果退出键则不用提示。点确认才命中此处代码，提示存在即可。 */
                        if (!CollectionUtils.isEmpty(channelIdMap)) {
                            for (Map.Entry<Long, DynamicObject> channelEntry : channelIdMap.entrySet()) {
                                DynamicObject addNewEntity = incomeCusEntityCol.addNew();
                                addNewEntity.set("channel", channelEntry.getValue());
                                DynamicObjectUtils.setDynamicObjectLPkValue(addNewEntity, "channel", channelEntry.getKey());
                            }
                            //清楚空行
                            List<DynamicObject> emptyRowList = new ArrayList<>(incomeCusEntityCol.size());
                            for (DynamicObject incomeCusEntity : incomeCusEntityCol) {
                                if (DynamicObjectUtils.getDynamicObjectLPkValue(incomeCusEntity, "channel") == 0
                                        && DynamicObjectUtils.getDynamicObjectLPkValue(incomeCusEntity, "channelclass") == 0) {
                                    emptyRowList.add(incomeCusEntity);
                                }
                            }
                            if (!CollectionUtils.isEmpty(emptyRowList)) {
                                incomeCusEntityCol.removeAll(emptyRowList);
                            }
                            // The collection was changed directly, so the model cache and the grid
                            // are refreshed for the new rows to show.
                            getModel().updateEntryCache(incomeCusEntityCol);
                            getView().updateView("incomecusentity");
                        } else {
                            //提示重复数据
                            getView().showMessage(ResManager.loadKDString("选中客户组渠道在返利对象中已存在。", "RebatePolicyEdit_4", "occ-occpic-formplugin"));
                        }
                    }
                }
            }
            break;

        }
    }

    /**
     * Opens a new condition-group bill as a modal dialog. Its result comes back through
     * closedCallBack under "productadd".
     */
    private void showConditonGroupAddView() {
        // 弹出表单
        BillShowParameter parameter = new BillShowParameter();

        parameter.setFormId("ocdbd_conditongroup");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "productadd"));

        this.getView().showForm(parameter);
    }

    /**
     * Toolbar keys passed to the base class's quick-change handling for both the edit and the
     * audit state.
     */
    protected String[] getQuickChangeDisvisibleFieldIdArray2EditAndAudit() {
        return new String[]{"bar_new", "bar_print"};
    }

    protected String[] getQuickChangeDisvisibleFieldIdArray2Edit() {
        return new String[]{"bar_del", "bar_submit"};
    }

    /**
     * Header fields, entries and entry buttons passed to the base class to be disabled during
     * quick change.
     */
    protected String[] getQuickChangeUnenableFieldIdArray() {
        return new String[]{"name", "balanceorg", "settperiod", "daterange", "currency",
                "kpi", "description", "itemclassentity", "entryentity", "entryentity", "itemformulaentity",
                "itemclassadd", "delitemclass", "formularowadd", "formularowdelete", "productadd", "groupadd", "itemformuladelete",
                "leveladd", "customergroup"};
    }

    @Override
    protected void doQuickChangeViewControl() {
        super.doQuickChangeViewControl();
        // Locks the rows of incomecusentity that are already saved, while new rows stay editable.
        setEnableSavedIncomeCusEntityRow(false);
    }

    @Override
    protected void doQuickChangeViewControl2Unaudit() {
        super.doQuickChangeViewControl2Unaudit();
        // Unlocks the saved incomecusentity rows that quick change locked.
        setEnableSavedIncomeCusEntityRow(true);
    }

    private void setEnableSavedIncomeCusEntityRow(boolean isEnable) {
        int incomeCusEntitySize = this.getModel().getEntryRowCount("incomecusentity");
        if (incomeCusEntitySize > 0) {
            DynamicObject incomeCusEntity;
            for (int i=0;i<incomeCusEntitySize;i++) {
                incomeCusEntity = this.getModel().getEntryRowEntity("incomecusentity", i);
                // A positive id marks a row already stored. Only those rows have their object and
                // base fields switched.
                if (incomeCusEntity.getLong("id") > 0) {
                    this.getView().setEnable(isEnable, i, new String[]{"channelclass", "channel", "customerclass",
                            "customer", "blamount", "blqty"});
                }
            }
        }
    }

    /**
     * During quick change, the row delete on incomecusentity removes only unsaved rows. If any
     * selected row is saved, the operation is cancelled and just the unsaved rows are deleted, so
     * saved rows stay. If every selected row is unsaved, the operation goes ahead unchanged.
     */
    protected void beforeDoOperation2QuickChange(BeforeDoOperationEventArgs e) {
        if ("deleteincomecus".equals(((FormOperate) e.getSource()).getOperateKey())) {
            int[] rowIndexArray = ((EntryGrid)this.getView().getControl("incomecusentity")).getSelectRows();
            List<Integer> deleteRowIndexList = new ArrayList<>(rowIndexArray.length);
            DynamicObject row;
            for (int rowIndex : rowIndexArray) {
                row = this.getModel().getEntryRowEntity("incomecusentity", rowIndex);
                if (row == null || row.getLong("id") <= 0) {
                    deleteRowIndexList.add(rowIndex);
                }
            }
            if (rowIndexArray.length != deleteRowIndexList.size()) {
                e.setCancel(true);
                this.getModel().deleteEntryRows("incomecusentity", deleteRowIndexList.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

}
