/*
 * Edit-form plugin for the rebate pre-budget bill. A new bill gets a default bill type. Choosing a
 * policy target copies header fields from the target, its KPI and its contract party, picks a
 * formula, and rebuilds the entry rows from the target's sub-entries. Editing an amount column,
 * deleting a row or importing data keeps the four header totals equal to the column sums. The unit
 * F7 on an entry row is blocked until the row has a material, and then limited to that material's
 * units.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class RebatePreBudgetEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the F7 listener for unitid is what makes beforeF7Select run for that field.
        this.addF7Listener(this, new String[]{"unitid"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideBusinessOrg();

        // Only a newly created bill gets the default type, so the bill type of a loaded bill is
        // left unchanged.
        if (this.isNewCreate()) {
            this.getModel().setValue("billtype", this.getDefaultBillTypeId());
        }
    }

    /**
     * 未开启业务组织设置不显示大区域、区域、代表处文本框
     */
    private void hideBusinessOrg() {
        boolean isbusinessorg = SysParamsUtil.isBusinessOrg();
        if (!isbusinessorg) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rpareadep"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"rprepresentoffice"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"rparea"});
        }
    }

    /**
     * Queries bill types of this form that have status C and enable 1. It returns the first one
     * flagged isdefault; with none flagged, the first row in query order; with no rows, 0.
     */
    public long getDefaultBillTypeId() {
        QFilter qFilter = new QFilter("billformid", "=", "occpic_rebateprebudget");
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        List<DynamicObject> billTypeList = QueryServiceHelper.query("bos_billtype", "id,isdefault", qFilter.toArray());
        long defaultBillTypeId = 0L;
        if (!CollectionUtils.isEmpty(billTypeList)) {
            for (DynamicObject billType : billTypeList) {
                boolean isdefault = billType.getBoolean("isdefault");
                if (isdefault) {
                    return billType.getLong("id");
                }

            }
            defaultBillTypeId = billTypeList.get(0).getLong("id");

        }
        return defaultBillTypeId;
    }

    /**
     * Sums one column over every entry row of the current data entity. An empty entry gives ZERO.
     */
    private BigDecimal caluAmount(String key) {
        DynamicObjectCollection entity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject item : entity) {

            total = total.add(item.getBigDecimal(key));

        }
        return total;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Without a change set there is no new value to act on.
        if (changeData == null || changeData.length == 0) {
            return;
        }
        // Only the first change in the set is examined.
        ChangeData cd = changeData[0];
        Object ochannel = null;
        int rowIndex = this.getRowIndex(e);
        switch (key) {
            case "channel":
                DynamicObject channel = (DynamicObject) cd.getNewValue();
                DynamicObject customer = DynamicObjectUtils.getDynamicObject(channel, "customer");
                DynamicObject currency = DynamicObjectUtils.getDynamicObject(channel, "currency");
                // Values set between beginInit and endInit do not raise property-changed handling,
                // so setting rebatecustomer here does not run the rebatecustomer branch. The two
                // fields are then refreshed explicitly with updateView.
                this.getModel().beginInit();
                this.getModel().setValue("rebatecustomer", customer);

                this.getModel().setValue("rpprecurrency", currency);
                this.getModel().endInit();


                this.getView().updateView("rebatecustomer");
                this.getView().updateView("rpprecurrency");
                break;
            case "rebatecustomer":
                // 当没有选择支付渠道的时候客户带出币别
                ochannel = this.getModel().getValue("channel");
                // The customer's settlement currency is used only when no channel is set. When a
                // channel is set, the channel's currency takes precedence.
                if (ochannel == null) {
                    DynamicObject newCustomer = (DynamicObject) cd.getNewValue();
                    DynamicObject settlementcy = DynamicObjectUtils.getDynamicObject(newCustomer, "settlementcyid");
                    this.getModel().setValue("rpprecurrency", settlementcy);
                }

                break;
            case "rebatepolicytarget":
                // Clearing the target clears the linked fields and returns before any entry rows
                // are rebuilt.
                if (cd.getNewValue() == null) {
                    this.getModel().setValue("repolicytarget", null);
                    this.getModel().setValue("channel", null);
                    this.getModel().setValue("customer", null);
                    return;
                }
                DynamicObject policytarget = (DynamicObject) cd.getNewValue();
                setPropValueFromeTarget(policytarget);
                break;

            // Each amount column has its own case, which refreshes only the matching header total
            // from a full column sum.
            case "consignqty":
                BigDecimal totalproconsignqty = this.caluAmount("consignqty");
                this.getModel().setValue("totalproconsignqty", totalproconsignqty);
                break;
            case "saleamount":
                BigDecimal totalsaleamount = this.caluAmount("saleamount");
                this.getModel().setValue("totalsaleamount", totalsaleamount);
                break;
            case "rebateamount":
                BigDecimal totalrebateamount = this.caluAmount("rebateamount");
                this.getModel().setValue("totalrebateamount", totalrebateamount);
                break;
            case "hasbudgetamount":
                BigDecimal totalhasbudgetamount = this.caluAmount("hasbudgetamount");
                this.getModel().setValue("totalhasbudgetamount", totalhasbudgetamount);
                break;
            case "material":
                // salesunitid stays 0 in three cases: the row already has item info, the material
                // has no positive id, or no bd_materialsalinfo row has an id equal to the material
                // id. Whichever value results is written to the row's unit.
                long salesunitid = 0L;
                Object itemInfo = this.getModel().getValue("iteminfo", rowIndex);

                if (itemInfo == null) {
                    DynamicObject material = (DynamicObject) cd.getNewValue();
                    long materialId = DynamicObjectUtils.getPkValue(material);
                    if (materialId > 0) {
                        QFilter filter = new QFilter("id", "=", materialId);
                        DynamicObject materialsalinfo = QueryServiceHelper.queryOne("bd_materialsalinfo", "salesunit", filter.toArray());
                        if (materialsalinfo != null) {
                            salesunitid = materialsalinfo.getLong("salesunit");
                        }

                    }

                }
                setItemValueByID("unitid", salesunitid, rowIndex);
                break;

            default:
                break;
        }


    }

    /**
     * Copies header fields from the chosen policy target and from the KPI and contract party it
     * references, then replaces all entry rows.
     */
    private void setPropValueFromeTarget(DynamicObject target) {
        DynamicObjectCollection signcustentitys = target.getDynamicObjectCollection("signcustentity");
        // Only the first signed-customer row supplies channel and customer. These setValue calls
        // are outside init, so the channel branch of propertyChanged can set the currency from the
        // channel. The currency assignment from the target just below then overrides it.
        if (signcustentitys != null && signcustentitys.size() > 0) {
            DynamicObject signcustentity = signcustentitys.get(0);
            this.getModel().setValue("channel", signcustentity.get("signchannel"));
            this.getModel().setValue("customer", signcustentity.get("signcustomer"));
        }
        this.getModel().setValue("rpprecurrency", target.get("currency"));
        this.getModel().setValue("rpbegindate", target.get("starttime"));
        this.getModel().setValue("rpenddate", target.get("endtime"));
        this.getModel().setValue("rpareadep", target.get("areadept"));
        this.getModel().setValue("rprepresentoffice", target.get("rptoffice"));
        this.getModel().setValue("rparea", target.get("country"));
        this.getModel().setValue("rpcontractsubject", target.get("signparty"));
        // The contract party is reloaded so its frepresentativeorg can fill org.
        DynamicObject signparty = BusinessDataServiceHelper.loadSingle(target.getDynamicObject("signparty").getPkValue(), "ocdbd_contparties", "frepresentativeorg,org");
        this.getModel().setValue("org", signparty.get("frepresentativeorg"));
        this.getModel().setValue("rpchannelfirstgroup", target.get("chlfirstclassid"));
        this.getModel().setValue("rpchannelsecondgroup", target.get("chlsecclass"));
        DynamicObject kpiobj = target.getDynamicObject("kpi");
        // The KPI is reloaded with its type fields. Its laddertype is also used below in the
        // formula filter.
        kpiobj = BusinessDataServiceHelper.loadSingle(kpiobj.getPkValue(), "ocdbd_kpi", "inspiretype,childtype,targetcaltype,laddertype");
        this.getModel().setValue("rpincentivetype", kpiobj.get("inspiretype"));
        this.getModel().setValue("rpincentivesubtyp", kpiobj.get("childtype"));
        this.getModel().setValue("rpdestcaculatetype", kpiobj.get("targetcaltype"));
        this.getModel().setValue("laddertype", kpiobj.get("laddertype"));

        this.getModel().setValue("rpbudgetcycle", target.get("settleperiod"));

        String selectProperties = "id,billno,name,rebatetype,itemclassentity.firstclass,itemclassentity.secondclass,itemclassentity.productmodel,subentryentity.subfirstclass,subentryentity.subsecondclass,subentryentity.subproductmodel";
        // The target is reloaded with its item-class entries and their nested sub-entries, which
        // are the source of the rebuilt rows.
        DynamicObject policyTarget = BusinessDataServiceHelper.loadSingle(target.getPkValue(), "occpic_rebatetarget", selectProperties);
        DynamicObjectCollection itemclassentitys = policyTarget.getDynamicObjectCollection("itemclassentity");

        this.getModel().setValue("rebatetype", policyTarget.get("rebatetype"));

        String selectProps = "id,rebateformula";
        // A formula must match the ladder type, the rebate type and the target calculation type
        // just written to the model. The first match is used; with no match, rppdestformula keeps
        // its previous value.
        QFilter qFilter = new QFilter("laddertype", "=", kpiobj.getDynamicObject("laddertype").getPkValue())
                .and(new QFilter("rebatetype", "=", policyTarget.get("rebatetype")))
                .and(new QFilter("targetcaltype", "=", this.getModel().getValue("rpdestcaculatetype")));
        QFilter[] filters = {qFilter};
        DynamicObject[] formulas = BusinessDataServiceHelper.load("ocdbd_formula", selectProps, filters);
        if (formulas != null && formulas.length > 0) {
            this.getModel().setValue("rppdestformula", formulas[0]);
        }

        // 按政策目标的产品型号重建明细
        Object channelid = this.getF7PKValue("channel");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are deleted and recreated inside init, so no per-field change handling runs
        // during the rebuild. updateView refreshes the grid afterwards.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // The order of addField calls must match the value order in each addRow: target, product
        // model, beneficiary customer.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("repolicytarget", new Object[0]);
        setter.addField("productmodel", new Object[0]);
        setter.addField("benefitcustomer", new Object[0]);
        Long repolicytarget = (Long) target.getPkValue();

        // One row is created per sub-entry across all item-class entries. For example, entries
        // with 3 and 2 sub-entries yield 5 rows. A sub-entry with no product model gives 0, and a
        // missing channel gives 0.
        for (DynamicObject entry : itemclassentitys) {
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject detial : subentryentity) {
                Long productmodel = detial.getDynamicObject("subproductmodel") == null ? 0L : DynamicObjectUtils.getPkValue(detial.getDynamicObject("subproductmodel"));
                Long signchl = 0L;
                if (channelid != null) {
                    signchl = (Long) channelid;
                }
                setter.addRow(new Object[]{repolicytarget, productmodel, signchl});
            }
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();


        this.getView().updateView("entryentity");

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        BigDecimal totalproconsignqty;
        BigDecimal totalsaleamount;
        BigDecimal totalrebateamount;
        BigDecimal totalhasbudgetamount;
        switch (entryName) {
            case "entryentity":
                totalproconsignqty = this.caluAmount("consignqty");
                totalsaleamount = this.caluAmount("saleamount");
                totalrebateamount = this.caluAmount("rebateamount");
                totalhasbudgetamount = this.caluAmount("hasbudgetamount");
                setValue("totalproconsignqty", totalproconsignqty);
                setValue("totalsaleamount", totalsaleamount);
                setValue("totalrebateamount", totalrebateamount);
                setValue("totalhasbudgetamount", totalhasbudgetamount);
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        switch (key) {
            case "unitid":
                setUnitIdEntryF7Select(e, rowIndex);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        DynamicObject importData = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = importData.getDynamicObjectCollection("entryentity");
        BigDecimal totalproconsignqty = BigDecimal.ZERO;
        BigDecimal totalsaleamount = BigDecimal.ZERO;
        BigDecimal totalrebateamount = BigDecimal.ZERO;
        BigDecimal totalhasbudgetamount = BigDecimal.ZERO;
        for (DynamicObject entry : entryEntity) {
            totalproconsignqty = totalproconsignqty.add(entry.getBigDecimal("consignqty"));
            totalsaleamount = totalsaleamount.add(entry.getBigDecimal("saleamount"));
            totalrebateamount = totalrebateamount.add(entry.getBigDecimal("rebateamount"));
            totalhasbudgetamount = totalhasbudgetamount.add(entry.getBigDecimal("hasbudgetamount"));
        }
        setValue("totalproconsignqty", totalproconsignqty);
        setValue("totalsaleamount", totalsaleamount);
        setValue("totalrebateamount", totalrebateamount);
        setValue("totalhasbudgetamount", totalhasbudgetamount);
    }

    /**
     * Without a material on the row, the F7 is cancelled. Otherwise the unit choices are limited
     * to the ids QueryUtil returns for that material and its base unit with "1"; an absent id is
     * passed as 0.
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!verifyMaterial(rowIndex)) {
            e.setCancel(true);

            return;
        }
        DynamicObject material = getEntryF7Value("entryentity", "material", rowIndex);
        Object materialId = material.getPkValue();
        Object baseUnitId = material.getLong("baseunit_id");
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId == null ? 0L : Long.valueOf(materialId.toString()), baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "1");

        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);

        F7Utils.addF7Filter(e, fixconFilter);

    }

    /**
     * A row with no material shows a tip and returns false, and the caller then cancels the F7.
     */
    private boolean verifyMaterial(int rowIndex) {
        Object itemId = getEntryF7PKValue("entryentity", "material", rowIndex);
        if (itemId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择物料。", "RebatePreBudgetEdit_0", "occ-occpic-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
