/*
 * Keeps a rebate statement's header and its entryentity rows in step while the form is edited.
 * propertyChanged dispatches on the changed field. Header channel and customer changes are pushed
 * to every row, and item and material changes fill the row unit. A quantity and price chain runs
 * from consignqty or adjuststatementqty to statementqty, from statementqty and actualunitrebate to
 * rebateamount, from rebateamount back to actualunitrebate, and from adjuststunitprice to both.
 * Dependent writes sit inside beginInit/endInit, and header totals are re-summed after row edits,
 * deletion and import. beforeF7Select narrows the channel pickers to balance channels authorized
 * for the chosen sales channel.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.RbStatementUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class RbStatementEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering these three fields here is what routes the opening of their pickers to
        // beforeF7Select below.
        super.registerListener(e);
        /*
         * 一、基础资料字段、F7 监听
         */
        // 给 F7 字段注册 BeforeF7SelectListener事件
        this.addF7Listener(this, "channel", "benefitcustomer", "salechannel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill starts with billtypedata holding the same value as the billtype F7.
        this.setValue("billtypedata", this.getF7Value("billtype"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setValue("billtypedata", this.getF7Value("billtype"), false);
        // Copying billtype into billtypedata on every load must not count as a user edit, so the
        // business-changed flag is cleared and opening an existing statement is not reported as
        // modified.
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(false);
        hideBusinessOrg();
    }

    /**
     * Outside business-org mode the area department, office and country fields are hidden;
     * RbStatementList applies the same switch to the area and office list columns.
     */
    private void hideBusinessOrg() {
        boolean isbusinessorg = SysParamsUtil.isBusinessOrg();
        if (!isbusinessorg) {
            this.getView().setVisible(false, "areadept");
            this.getView().setVisible(false, "office");
            this.getView().setVisible(false, "country");
        }
    }

    /**
     * Receives the key of the changed field; a null or empty change set leaves everything
     * untouched, and for row-level fields the row index of the change addresses the entryentity
     * row to work on.
     */
    public void propertyChanged(PropertyChangedArgs e, String key) {
        super.triggerChangeEvent = true;
        ChangeData[] changeSet = e.getChangeSet();
        if ((changeSet == null) || (changeSet.length == 0)) {
            return;
        }
        // Only the first change of the set is handled, so one call updates at most one row.
        ChangeData cd = changeSet[0];
        int index = cd.getRowIndex();
        DynamicObjectCollection entity = null;
        switch (key) {
            case "channel":
                // 市场档案变更，赋值客户和结算币种，并同步到分录
                DynamicObject channel = (DynamicObject) cd.getNewValue();
                DynamicObject customer = DynamicObjectUtils.getDynamicObject(channel, "customer");
                DynamicObject currency = DynamicObjectUtils.getDynamicObject(channel, "currency");
                // The header customer and currency are written inside init so that writing
                // chncustomer does not re-enter the chncustomer case below; the rows are filled
                // explicitly right after.
                getModel().beginInit();
                getModel().setValue("chncustomer", customer);
                getModel().setValue("stmcurrency", currency);
                getModel().endInit();

                // Every existing row takes the new channel as its benefit customer and the
                // channel's customer as its entry customer.
                this.updateEntryFieldValue("benefitcustomer", channel);
                this.updateEntryFieldValue("echncustomer", customer);
                this.getView().updateView("chncustomer");
                this.getView().updateView("stmcurrency");
                break;
            case "chncustomer":
                // 客户，变更如果市场档案没有值，则同步回写结算币种
                Object ochannel = this.getModel().getValue("channel");
                customer = (DynamicObject) cd.getNewValue();
                // When a channel is set, stmcurrency already came from it, so the customer's
                // settlement currency fills stmcurrency only on a bill without a channel.
                if (ochannel == null) {
                    DynamicObject settlementcy = DynamicObjectUtils.getDynamicObject(customer,
                            "settlementcyid");
                    getModel().setValue("stmcurrency", settlementcy);
                }
                this.updateEntryFieldValue("echncustomer", customer);
                break;
            case "benefitcustomer":
                // 返利客户编辑时，默认带出收益客户的信息
                DynamicObject benefitcustomer = (DynamicObject) cd.getNewValue();
                DynamicObject echncustomer = DynamicObjectUtils.getDynamicObject(benefitcustomer,
                        "customer");
                getModel().beginInit();
                // Only the edited row gets the benefit customer's own customer; other rows keep
                // their values.
                getModel().setValue("echncustomer", echncustomer, index);

                // 如果头信息中币种没有填写，则从收益方取币种
                Object stmcurrency = this.getModel().getValue("stmcurrency");
                // A header currency already in place is kept; the benefit customer's currency is
                // used only to fill an empty one.
                if (stmcurrency == null) {
                    currency = DynamicObjectUtils.getDynamicObject(benefitcustomer, "currency");
                    getModel().setValue("stmcurrency", currency);
                }
                getModel().endInit();
                this.getView().updateView("echncustomer", index);
                this.getView().updateView("stmcurrency");
                break;
            case "iteminfo":
                // 商品编码变更，赋值物料和单位
                DynamicObject iteminfo = (DynamicObject) cd.getNewValue();
                // Picking an item copies its material and order unit into the row, and clearing it
                // clears both.
                if (iteminfo != null) {
                    DynamicObject material = iteminfo.getDynamicObject("material");
                    DynamicObject orderunit = iteminfo.getDynamicObject("orderunit");
                    this.setValue("material", material, index);
                    this.setValue("unitid", orderunit, index);
                }
                else {
                    this.setValue("material", null, index);
                    this.setValue("unitid", null, index);
                }
                break;
            case "material":
                // 未选商品时，按物料销售信息带出销售单位
                long salesunitid = 0;
                Object newiteminfo = this.getModel().getValue("iteminfo", index);
                // salesunitid stays 0 when the row has an item, when the material has no positive
                // id, or when no bd_materialsalinfo record matches, and that 0 is still passed to
                // setItemValueByID.
                if (newiteminfo == null) {
                    DynamicObject material = (DynamicObject) cd.getNewValue();
                    long materialId = DynamicObjectUtils.getPkValue(material);
                    if (materialId > 0) {
                        // The sales info record is looked up with the material id as its id, and
                        // only its salesunit column is read.
                        QFilter filter = new QFilter("id", "=", materialId);
                        DynamicObject materialsalinfo = QueryServiceHelper.queryOne("bd_materialsalinfo",
                                "salesunit", filter.toArray());
                        if (materialsalinfo != null) {
                            salesunitid = materialsalinfo.getLong("salesunit");
                        }
                    }
                }
                this.setItemValueByID("unitid", salesunitid, index);
                break;
            case "consignqty":
                // 调结算数量改变和发货数量改变后的结算数量
                BigDecimal consignqty = (BigDecimal) cd.getNewValue();
                BigDecimal adjuststatementqty = (BigDecimal) this.getModel().getValue("adjuststatementqty",
                        index);
                // When both quantities are zero, statementqty is not written and keeps its current
                // value.
                if ((consignqty.compareTo(BigDecimal.ZERO) == 0)
                        && (adjuststatementqty.compareTo(BigDecimal.ZERO) == 0)) {
                    return;
                }
                // Example: consignqty 10 and adjuststatementqty -2 give statementqty 8.
                BigDecimal statementqty = consignqty.add(adjuststatementqty);
                this.setValue("statementqty", statementqty, index);
                getView().updateView("statementqty", index);
                break;
            case "adjuststatementqty":
                // 调结算数量改变和发货数量改变后的结算数量
                adjuststatementqty = (BigDecimal) cd.getNewValue();
                // Mirror of the consignqty case with the roles swapped; both cases must build
                // statementqty from the same sum.
                consignqty = (BigDecimal) this.getModel().getValue("consignqty", index);
                if ((consignqty.compareTo(BigDecimal.ZERO) == 0)
                        && (adjuststatementqty.compareTo(BigDecimal.ZERO) == 0)) {
                    return;
                }
                statementqty = consignqty.add(adjuststatementqty);
                this.setValue("statementqty", statementqty, index);
                getView().updateView("statementqty", index);
                break;
            case "statementqty":
                // 调整结算数量改变后，重新计算返利金额及表头合计
                statementqty = (BigDecimal) cd.getNewValue();
                BigDecimal actualunitrebate = (BigDecimal) this.getModel()
                        .getValue("actualunitrebate", index);
                // Amounts are rounded to the header currency's amtprecision, with 2 decimals when
                // no currency is set.
                int amtprecision = 2;
                currency = (DynamicObject) this.getModel().getValue("stmcurrency");
                if (currency != null) {
                    amtprecision = currency.getInt("amtprecision");
                }
                // Example: actualunitrebate 1.125 and statementqty 3 give 3.375, rounded half-up
                // at 2 decimals to 3.38.
                BigDecimal rebateamount = actualunitrebate.multiply(statementqty).setScale(amtprecision,
                        RoundingMode.HALF_UP);

                // Written inside init so that the rebateamount case does not back-solve
                // actualunitrebate from the rounded amount; for example, 3.38 / 3 would replace
                // 1.125 with 1.13.
                getModel().beginInit();
                this.setValue("rebateamount", rebateamount, index);
                getModel().endInit();
                this.getView().updateView("rebateamount", index);

                // Totals are summed over all rows of the data entity, so rows not touched by this
                // edit still count.
                entity = this.getView().getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                BigDecimal totalstateqty = RbStatementUtil.sumByKey(entity, "statementqty");
                this.getModel().setValue("totalstateqty", totalstateqty);

                BigDecimal totalrebamount = RbStatementUtil.sumByKey(entity, "rebateamount");
                this.setValue("totalrebamount", totalrebamount);
                this.getView().updateView("totalstateqty");
                this.getView().updateView("totalrebamount");
                break;
            case "actualunitrebate":
                // 实际单位返利改变后，重新计算返利金额
                statementqty = (BigDecimal) this.getModel().getValue("statementqty", index);
                actualunitrebate = (BigDecimal) cd.getNewValue();
                amtprecision = 2;
                currency = (DynamicObject) this.getModel().getValue("stmcurrency");
                if (currency != null) {
                    amtprecision = currency.getInt("amtprecision");
                }
                rebateamount = actualunitrebate.multiply(statementqty).setScale(amtprecision,
                        RoundingMode.HALF_UP);
                getModel().beginInit();
                this.setValue("rebateamount", rebateamount, index);
                getModel().endInit();
                this.getView().updateView("rebateamount", index);

                entity = this.getView().getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                // Only the amount total is refreshed here, because no row quantity changed.
                totalrebamount = RbStatementUtil.sumByKey(entity, "rebateamount");
                this.setValue("totalrebamount", totalrebamount);
                break;
            case "rebateamount":
                // 申请返利金额改变后，重新计算实际单位返利
                actualunitrebate = BigDecimal.ZERO;
                statementqty = (BigDecimal) this.getModel().getValue("statementqty", index);
                // A zero statementqty skips the division, which would otherwise throw, and leaves
                // actualunitrebate at 0.
                if (statementqty.compareTo(BigDecimal.ZERO) != 0) {
                    int priceprecision = 2;
                    currency = (DynamicObject) this.getModel().getValue("stmcurrency");
                    if (currency != null) {
                        priceprecision = currency.getInt("priceprecision");
                    }
                    rebateamount = (BigDecimal) cd.getNewValue();
                    // The unit price uses the currency's priceprecision, or 2 decimals when no
                    // currency is set. Example: rebateamount 10 over statementqty 3 gives 3.33.
                    actualunitrebate = rebateamount.divide(statementqty, priceprecision, RoundingMode.HALF_UP);

                }
                // The unit prices are written inside init so that the actualunitrebate and
                // adjuststunitprice cases do not recompute rebateamount from the rounded price;
                // for example, 3.33 × 3 would turn the entered 10 into 9.99.
                getModel().beginInit();
                Object sourceorderid = this.getModel().getValue("sourceorderid", index);
                if (!ObjectUtils.isEmpty(sourceorderid)) {
                    // 原调整结算单价=实际单位返利-原结算收益单价+预估支付单价 存在预算来源，重算原调整结算单价
                    BigDecimal scunitrbamount = (BigDecimal) this.getModel()
                            .getValue("scunitrbamount", index);
                    BigDecimal propayunitprice = (BigDecimal) this.getModel()
                            .getValue("propayunitprice", index);
                    // Example: actualunitrebate 3.33, scunitrbamount 2.00 and propayunitprice 0.50
                    // give adjuststunitprice 1.83; this is only done for rows that carry a
                    // sourceorderid.
                    BigDecimal adjuststunitprice = actualunitrebate.subtract(scunitrbamount).add(propayunitprice);
                    this.setValue("adjuststunitprice", adjuststunitprice, index);
                    this.getView().updateView("adjuststunitprice", index);
                }
                this.setValue("actualunitrebate", actualunitrebate, index);
                getModel().endInit();
                this.getView().updateView("actualunitrebate", index);

                entity = this.getView().getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                totalrebamount = RbStatementUtil.sumByKey(entity, "rebateamount");
                this.setValue("totalrebamount", totalrebamount);
                break;

            case "adjuststunitprice":
                // 实际单位返利=原结算收益单价-预估支付单价+调整结算单价
                // 申请返利金额=实际单位返利*调整结算数量
                statementqty = (BigDecimal) this.getModel().getValue("statementqty", index);
                amtprecision = 2;
                currency = (DynamicObject) this.getModel().getValue("stmcurrency");
                if (currency != null) {
                    amtprecision = currency.getInt("amtprecision");
                }

                // 获取原结算收益单价和预估支付单价
                BigDecimal scunitrbamount = (BigDecimal) this.getModel()
                        .getValue("scunitrbamount", index);
                BigDecimal propayunitprice = (BigDecimal) this.getModel()
                        .getValue("propayunitprice", index);

                // 重新计算实际单位返利和返利金额
                BigDecimal adjuststunitprice = (BigDecimal) cd.getNewValue();
                // This is the inverse of the formula in the rebateamount case. Example:
                // scunitrbamount 5, propayunitprice 2 and adjuststunitprice 1 give
                // actualunitrebate 4, and with statementqty 3 a rebateamount of 12.00.
                actualunitrebate = scunitrbamount.subtract(propayunitprice).add(adjuststunitprice);
                rebateamount = actualunitrebate.multiply(statementqty).setScale(amtprecision,
                        RoundingMode.HALF_UP);

                // Inside init the amount write does not trigger back-calculation of the unit
                // rebate, so the header totals are refreshed here.
                getModel().beginInit();
                this.setValue("actualunitrebate", actualunitrebate, index);
                this.setValue("rebateamount", rebateamount, index);
                getModel().endInit();
                this.getView().updateView("actualunitrebate", index);
                this.getView().updateView("rebateamount", index);
                // Rebuilds both header totals; statementqty is unchanged here, so only
                // totalrebamount can move.
                this.recalTotalRebateQtyAmount();
                break;
        }
    }

    /*
     * 二、F7 基础资料面板打开前的动态过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds a filter to the picker before it opens, chosen by which F7 field is being selected.
        String propName = e.getProperty().getName();
        switch (propName) {
            // The sales channel picker is limited by the authorized channel filter that
            // CUserHelper supplies.
            case "salechannel":
                // 销售渠道添加数据权限过滤
                F7Utils.addCustomF7Filter(e, CUserHelper.getAuthorizedChannelFilter());
                break;
            case "channel":
            case "benefitcustomer":
                DynamicObject saleChannel = (DynamicObject) this.getModel().getValue("salechannel");
                // Without a header sales channel, the channel and benefit customer pickers open
                // with no extra filter.
                if (saleChannel == null) {
                    return;
                }
                // 根据销售渠道过滤结算渠道
                QFilter[] qFilters = new QFilter[] {
                        new QFilter("salechannel", "=", saleChannel.getPkValue()),
                        new QFilter("supplyrelation", "=", "B"), new QFilter("enable", "=", "1") };
                // 结算渠道去重
                DynamicObjectCollection authorizedList = QueryServiceHelper.query(
                        "ocdbd_channel_authorize", "orderchannel.balancechannel", qFilters);
                // Authorization records are matched on the chosen sales channel, supply relation
                // "B" and enable "1", and each record contributes its order channel's balance
                // channel id; the Set drops ids shared by several records.
                Set<Long> balancechannelids = authorizedList.stream()
                        .map(c -> c.getLong("orderchannel.balancechannel"))
                        .collect(Collectors.toSet());
                // Both the channel and the benefitcustomer pickers then offer only these balance
                // channel ids.
                QFilter filter = new QFilter("id", "in", balancechannelids);
                F7Utils.addF7Filter(e, filter);
                break;
        }
    }

    /**
     * @Description 新增分录行时，带出表头的市场档案和客户
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            // 获取新增分录行
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            Object channel = this.getModel().getValue("channel");
            if (channel != null) {
                this.getModel().setValue("benefitcustomer", channel, rowIndex);
            }
            Object chncustomer = this.getModel().getValue("chncustomer");
            if (chncustomer != null) {
                this.getModel().setValue("echncustomer", chncustomer, rowIndex);
            }
        }
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            // Deleting rows changes the sums, so both header totals are rebuilt from the remaining
            // rows.
            case "entryentity":
                // 头信息 总调结算数量 和 总申请返利金额
                this.recalTotalRebateQtyAmount();
                break;
        }
    }

    /**
     * 
     * @描述：更新所有行字段值为 entryValue
     */
    private void updateEntryFieldValue(String entryField, Object entryValue) {
        // Values are set on the row objects directly rather than through the model's setValue, so
        // no propertyChanged case runs for each row. rowIndex follows the collection order, so
        // each view refresh targets the row just written.
        int rowIndex = 0;
        DynamicObjectCollection entity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entity) {
            entry.set(entryField, entryValue);
            this.getView().updateView(entryField, rowIndex++);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Both totals are recomputed once from all rows after an import.
        this.recalTotalRebateQtyAmount();
    }

    /**
     * 
     * @描述：重新计算 总调结算数量 和 总申请返利金额
     */
    private void recalTotalRebateQtyAmount() {
        // 获取到分录对象集合
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        // Both header totals are rebuilt from the model's current entryentity rows.
        BigDecimal totalstateqty = RbStatementUtil.sumByKey(entity, "statementqty");
        this.setValue("totalstateqty", totalstateqty);
        BigDecimal totalrebamount = RbStatementUtil.sumByKey(entity, "rebateamount");
        this.setValue("totalrebamount", totalrebamount);
    }

}
