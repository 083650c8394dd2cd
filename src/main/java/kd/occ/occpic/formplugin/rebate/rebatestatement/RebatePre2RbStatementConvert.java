/*
 * Post-processes rebate budgets after they are converted into rebate statements. Each converted
 * statement first gets its header totals, totalstateqty and totalrebamount, as sums over its entry
 * rows. The multi-select sales attributes of its source budget are then copied into its salesattrs
 * field. The source budget is identified by the sourceorderid of the statement's first entry row,
 * and all sources are loaded in one query.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.RbStatementUtil;

/**
 * @Description    返利预算转返利结算单的转单插件
 */
public class RebatePre2RbStatementConvert extends AbstractConvertPlugIn{

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();
        // With no target data set there is nothing converted to adjust.
        if (targetEntitySet == null) {
            return;
        }

        String tgMainType = getTgtMainType().toString();
        // Looking up by the target main type's name returns the header entities of the generated
        // statements.
        ExtendedDataEntity[] targetEntities = targetEntitySet.FindByEntityKey(tgMainType);
        DynamicObject targetEntity = null;
        // Targets are gathered here so that the sales attributes of all their source budgets can
        // be loaded in one batch after the totals loop.
        List<DynamicObject> convertTargetEntities = new ArrayList<>(targetEntities.length);
        for (ExtendedDataEntity entity : targetEntities) {
            targetEntity = entity.getDataEntity();
            // 分录数量 和 金额求和赋值头表
            sumEntry(targetEntity);
            convertTargetEntities.add(targetEntity);
        }
        // 目标单销售属性取值
        this.setTargetRbStmF7AndSaleAttrs(convertTargetEntities);
    }


    /**
     *
     * @描述：计算合计总调结算数量和合计申请返利金额
     */
    private void sumEntry(DynamicObject targetEntity) {
        DynamicObjectCollection entrys = targetEntity.getDynamicObjectCollection("entryentity");

        //调结算数量
        BigDecimal totalstateqty = RbStatementUtil.sumByKey(entrys, "statementqty");
        //申请返利金额
        BigDecimal totalrebamount = RbStatementUtil.sumByKey(entrys, "rebateamount");

        // The totals are set on the data entity itself, because the conversion works on entities
        // rather than a form model.
        targetEntity.set("totalstateqty", totalstateqty);
        targetEntity.set("totalrebamount", totalrebamount);
    }

    /**
     * @Description    销售属性多选F7字段取值
     */
    private void setTargetRbStmF7AndSaleAttrs(List<DynamicObject> convertTargetEntities) {
        // 1. 获取转单生成的目标单据的源单 ids
        List<Long> targetIds = convertTargetEntities.stream()
                .map(r->r.getDynamicObjectCollection("entryentity").get(0).getLong("sourceorderid"))
                .collect(Collectors.toList());
        // 2. 构造 源单id -> 销售属性id 集合
        Map<Long, List<Long>> sourceSaleAttrIdMap = new HashMap<>(targetIds.size());
        // 3. 根据源单 id 加载源单的销售属性
        DynamicObject[] sources = BusinessDataServiceHelper.load("occpic_rebateprebudget",
                String.join(",", "id", "rpgoodsalepropertys"),
                new QFilter[] {new QFilter("id", "in", targetIds)});

        // The source ids come from the sourceorderid of each target's first entry row, so each
        // target needs at least one row. Only id and rpgoodsalepropertys are loaded from
        // occpic_rebateprebudget, and when no source is found salesattrs keeps whatever the
        // conversion set.
        if (sources == null || sources.length <= 0) {
            return;
        }

        // 4. 循环源单，赋值 sourceSaleAttrIdMap
        DynamicObjectCollection saleAttr = null;
        List<Long> saleAttrIds = null;
        for (DynamicObject source : sources) {
            // A multi-select base-data field is a collection of link rows, and each row holds the
            // referenced sales attribute id in fbasedataid_id; an empty collection yields an empty
            // id list.
            saleAttr = source.getDynamicObjectCollection("rpgoodsalepropertys");
            // 注意多选基础资料的取值方式和一般基础资料的区别
            saleAttrIds = CollectionUtils.isEmpty(saleAttr) ? new ArrayList<>(0)
                    : saleAttr.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Keyed by the source's primary key, the same value the targets carry as
            // sourceorderid.
            sourceSaleAttrIdMap.put(DynamicObjectUtils.getPkValue(source), saleAttrIds);
        }

        // 5. 循环 targetEntities，按目标单的源单 id 赋值目标单的 salesattrs 字段
        for (DynamicObject target : convertTargetEntities) {
            // 获取分录首行的源单id
            long sourceorderid = target.getDynamicObjectCollection("entryentity").get(0).getLong("sourceorderid");
            // The source's sales attribute ids are written into salesattrs as references to
            // ocdbd_item_saleattr records.
            DynamicObjectUtils.setMultiF7Value(target, "salesattrs",
                    "ocdbd_item_saleattr", sourceSaleAttrIdMap.get(sourceorderid).toArray(new Long[0]));
        }
    }
}
