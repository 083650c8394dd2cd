/*
 * Post-processes a conversion from rebate policies to rebate targets, replacing the converted
 * targets with finer ones in afterConvert. Each target first fans out by beneficiary. A target
 * naming a single customer or channel is kept, while one naming a customer group or channel class
 * is cloned once per member. These are deduplicated on policy plus beneficiary id. Each result is
 * then split into one target per settlement period with a numbered name, and channel targets also
 * receive the channel's customer. Any whose policy, beneficiary and dates match a stored
 * occpic_rebatetarget are dropped, and the rest are written back under the target entity key.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.CustomerHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.occpic.business.rebate.RebateHelper;
import kd.occ.occpic.common.pojo.SettlePeriod;

public class RebatePolicy2TargetConvert extends AbstractConvertPlugIn {

    private static final int FLOWNUM_LENGTH = 3;
    private static final String FLOWNUM_PREFIX = "00000";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();
        if (targetEntitySet == null) {
            return;
        }

        String targetMainType = getTgtMainType().toString();
        ExtendedDataEntity[] targetExtendedDataEntityArray = targetEntitySet.FindByEntityKey(targetMainType);

        // Capacity hints only, ten per converted target; the sets and the period cache still grow
        // past them when needed.
        int batchSize = targetExtendedDataEntityArray.length * 10;
        Set<Long> channelClassIdSet = new HashSet<>(batchSize);
        Set<Long> customerGroupIdSet = new HashSet<>(batchSize);
        // 分别获取渠道和客户类Id Set集合
        batchGetCCIdSet(targetExtendedDataEntityArray, customerGroupIdSet, channelClassIdSet);

        // Both lookups run once for the whole batch, so splitTargetByClass can expand class-level
        // targets without a query per target.
        Map<Long, Set<Long>> channelClassId2ChannelIdSetMap = ChannelHelper.queryChannelIdByClassId(channelClassIdSet, true);
        Map<Long, Set<Long>> customerGroupId2CustomerIdSetMap =
                CustomerHelper.queryCustomerIdByCustomerGroupId(customerGroupIdSet, true);

        // 以 政策 + 渠道/指定客户 id作为key
        Map<String, DynamicObject> pccid2TargetMap = new LinkedHashMap<>(targetExtendedDataEntityArray.length);
        // Targets that splitTargetByClass does not put into the map are left out of the result,
        // since only the map's values go on; the LinkedHashMap keeps them in conversion order.
        for (ExtendedDataEntity targetExtendedDataEntity : targetExtendedDataEntityArray) {
            DynamicObject target = targetExtendedDataEntity.getDataEntity();
            splitTargetByClass(target, pccid2TargetMap, channelClassId2ChannelIdSetMap, customerGroupId2CustomerIdSetMap);
        }

        List<DynamicObject> targetList = new ArrayList<>(pccid2TargetMap.size() * 10);
        // loadRefence fills referenced data on this array, which later steps read: the policy
        // number and beneficiary name for the target name, and the channel's customer.
        DynamicObject[] targetArray = pccid2TargetMap.values().stream().toArray(DynamicObject[]::new);
        // 加载全量
        BusinessDataServiceHelper.loadRefence(targetArray, getTgtMainType());

        // 缓存结算周期，在生效日期根据结算周期生成子目标时使用
        Map<String, Map<String, SettlePeriod>> settlePeriodCache = new HashMap<>(batchSize);
        // One now value is taken for the batch so every target is split against the same moment.
        Date now = TimeServiceHelper.now();
        for (DynamicObject target : targetArray) {
            targetList.addAll(splitTargetByEffDate(target, now, settlePeriodCache));
        }

        // 渠道类目标带出渠道对应的客户
        for (DynamicObject target : targetList) {
            // Runs after the period split, so every per-period copy of a channel target gets the
            // customer id read from its channel object.
            long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");
            if (isChannel(rebateClassId)) {
                DynamicObjectUtils.copyDynamicObjectLPkValue(target.getDynamicObject("benifitchl"), "customer", target,
                        "benifitcustomer");
            }
        }
        // 移除生成目标所在时间段已经存生效的目标
        targetList = removeExistTarget(targetList);

        // 用拆分后的目标替换原转换结果
        targetEntitySet.getExtDataEntityMap().remove(targetMainType);

        List<ExtendedDataEntity> newExtendedDataEntities = new ArrayList<>(targetList.size());
        // Indexes restart at 0 and follow list order, with the third argument 0 for every entity.
        int dataIndex = 0;
        for (DynamicObject target : targetList) {
            newExtendedDataEntities.add(new ExtendedDataEntity(target, dataIndex++, 0));
        }

        targetEntitySet.AddExtendedDataEntities(targetMainType, newExtendedDataEntities);
    }

    /**
     * Keys every new target with buildKeyForTarget, loads stored occpic_rebatetarget rows for the
     * same policies and removes each stored key from the map. Example: a new target keyed
     * 100#200#start#end is dropped when a stored target of policy 100 and beneficiary 200 has the
     * same dates. The list is rebuilt from the map only when stored targets exist, which also
     * collapses new targets sharing a key; otherwise, or for empty input, the list comes back as
     * given.
     */
    private List<DynamicObject> removeExistTarget(List<DynamicObject> targetList) {
        if (!CollectionUtils.isEmpty(targetList)) {
            int batchSize = targetList.size();
            Map<String, DynamicObject> targetMap = new LinkedHashMap<>(batchSize);
            Set<Long> policyIdSet = new HashSet<>(batchSize);
            for (DynamicObject target : targetList) {
                targetMap.put(buildKeyForTarget(target), target);
                policyIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(target, "policy"));
            }

            QFilter qFilter = new QFilter("policy", "in", policyIdSet);
            // Only the fields buildKeyForTarget reads are selected.
            String selectProperties = F7Utils.getSelectCols(new String[] {"policy", "nrebateclass", "benifitcustomer",
                    "benifitchl", "starttime", "endtime"});

            DynamicObject[] targetArray =
                    BusinessDataServiceHelper.load("occpic_rebatetarget", selectProperties, qFilter.toArray());

            if (targetArray != null && targetArray.length > 0) {
                for (DynamicObject target : targetArray) {
                    // 剔除已存在的目标
                    targetMap.remove(buildKeyForTarget(target));
                }

                targetList = targetMap.values().stream().collect(Collectors.toList());
            }
        }

        return targetList;
    }

    /**
     * 组装目标唯一标识，每条都为明细子目标对象
     */
    private String buildKeyForTarget(DynamicObject target) {
        long policyId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "policy");

        long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");

        String ccKey = null;
        if (isCustomer(rebateClassId)) {
            ccKey = "benifitcustomer";
        } else if (isChannel(rebateClassId)) {
            ccKey = "benifitchl";
        }

        // The beneficiary id is 0 when the rebate class is neither customer nor channel, and a
        // null date becomes an empty part, so such keys still match one another.
        long ccId = StringUtils.isNotEmpty(ccKey) ? DynamicObjectUtils.getDynamicObjectLPkValue(target, ccKey) : 0L;

        Date startTime = target.getDate("starttime");
        Date endTime = target.getDate("endtime");

        // Example: policy 100 and beneficiary 200 give 100#200# followed by the two dates as
        // DateUtil.getDateFormat strings joined by #.
        return String.join("#", String.valueOf(policyId), String.valueOf(ccId),
                startTime == null ? "" : DateUtil.getDateFormat(startTime), endTime == null ? "" : DateUtil.getDateFormat(endTime));
    }

    /**
     * 批量获取渠道分类、客户分组id Set
     */
    private void batchGetCCIdSet(ExtendedDataEntity[] targetExtendedDataEntityArray, Set<Long> customerClassIdSet,
            Set<Long> channelClassIdSet) {
        for (ExtendedDataEntity targetExtendedDataEntity : targetExtendedDataEntityArray) {
            DynamicObject target = targetExtendedDataEntity.getDataEntity();

            long policyId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "policy");

            long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");

            // Targets without a positive policy or rebate class id add nothing, matching the skip
            // in splitTargetByClass.
            if (policyId <= 0 || rebateClassId <= 0) {
                continue;
            }

            String ccClassKey = null;
            Set<Long> ccIdSet = null;
            if (isCustomer(rebateClassId)) {
                ccClassKey = "benifitcustomerclass";
                ccIdSet = customerClassIdSet;
            } else if (isChannel(rebateClassId)) {
                ccClassKey = "benifitchlclass";
                ccIdSet = channelClassIdSet;
            }

            if (StringUtils.isEmpty(ccClassKey) || ccIdSet == null) {
                continue;
            }

            long ccClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, ccClassKey);
            // Only the class or group id is gathered here; a target with a single named
            // beneficiary needs no member lookup.
            if (ccClassId > 0) {
                ccIdSet.add(ccClassId);
            }
        }
    }

    /**
     * 根据单据上的类别属性拆分单据
     * 
     * @param target 单据目标
     * @param pccid2TargetMap 缓存以 政策 + 渠道/指定客户 id作为key
     * @param channelClassId2ChannelIdSetMap 渠道分类id - 渠道id集合
     * @param customerGroupId2CustomerIdSetMap 客户分组id - 客户id集合
     */
    private void splitTargetByClass(DynamicObject target, Map<String, DynamicObject> pccid2TargetMap,
            Map<Long, Set<Long>> channelClassId2ChannelIdSetMap, Map<Long, Set<Long>> customerGroupId2CustomerIdSetMap) {

        long policyId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "policy");

        long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");

        if (policyId <= 0 || rebateClassId <= 0) {
            return;
        }

        String ccKey = null;
        String ccClassKey = null;
        Map<Long, Set<Long>> ccClassId2ccIdSetMap = null;

        if (isCustomer(rebateClassId)) {
            ccKey = "benifitcustomer";
            ccClassKey = "benifitcustomerclass";
            ccClassId2ccIdSetMap = customerGroupId2CustomerIdSetMap;
        } else if (isChannel(rebateClassId)) {
            ccKey = "benifitchl";
            ccClassKey = "benifitchlclass";
            ccClassId2ccIdSetMap = channelClassId2ChannelIdSetMap;
        }

        if (StringUtils.isEmpty(ccKey) || (StringUtils.isEmpty(ccClassKey))) {
            return;
        }

        long ccid = DynamicObjectUtils.getDynamicObjectLPkValue(target, ccKey);
        long ccClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, ccClassKey);

        // A named beneficiary wins over the class: the target itself is stored under
        // policy#beneficiary unless that key is already taken, in which case it is left out.
        if (ccid > 0) {
            String key = buildCCid2TargetMapKey(policyId, ccid);
            if (!pccid2TargetMap.containsKey(key)) {
                pccid2TargetMap.put(key, target);
            }
        } else if (ccClassId > 0 && ((ccClassId2ccIdSetMap != null) && !ccClassId2ccIdSetMap.isEmpty())) {
            Set<Long> ccIdSet = ccClassId2ccIdSetMap.get(ccClassId);
            // A class with no known members produces no target at all.
            if (CollectionUtils.isEmpty(ccIdSet)) {
                return;
            }

            for (Long ccId : ccIdSet) {
                String key = buildCCid2TargetMapKey(policyId, ccId);
                if (pccid2TargetMap.containsKey(key)) {
                    continue;
                }

                DynamicObject cloneTarget = (DynamicObject)OrmUtils.clone(target, false, true);
                DynamicObjectUtils.setDynamicObjectLPkValue(cloneTarget, ccKey, ccId);
                pccid2TargetMap.put(key, cloneTarget);
            }
        }

    }

    private boolean isChannel(long rebateClassId) {
        // True for a single fixed rebate class id; the same test selects the benifitchl fields
        // throughout this class.
        return rebateClassId == 1695535217797783552L;
    }

    private boolean isCustomer(long rebateClassId) {
        // True for a single fixed rebate class id; the same test selects the benifitcustomer
        // fields throughout this class.
        return rebateClassId == 1695535399184650240L;
    }

    private String buildCCid2TargetMapKey(long policyId, long ccid) {
        // The # separator keeps, for example, policy 1 with id 23 apart from policy 12 with id 3.
        return policyId + "#" + ccid;
    }

    /**
     * 按照结算周期拆分目标的生效时间，返回明细子目标
     */
    private List<DynamicObject> splitTargetByEffDate(DynamicObject target, Date now,
            Map<String, Map<String, SettlePeriod>> settlePeriodCache) {

        List<DynamicObject> splitedTargetList = new ArrayList<>(0);
        List<SettlePeriod> settlePeriodList = RebateHelper.getSplitSettlePeriodList(target, now, settlePeriodCache);

        // An empty period list yields an empty list, which drops the target from the output.
        if (!CollectionUtils.isEmpty(settlePeriodList)) {
            int batchSize = settlePeriodList.size();
            splitedTargetList = new ArrayList<>(batchSize);

            Map<String, SettlePeriod> settlePeriodMap = RebateHelper.getSettlePeriodMap(target, settlePeriodCache);

            for (int i = 0; i < batchSize; i++) {
                SettlePeriod settlePeriod = settlePeriodList.get(i);
                // A target with N periods becomes N objects. Clones are taken after the original
                // has been set to the first period, but resetSplitTartget overwrites starttime,
                // endtime and name on each.
                if (i == 0) {
                    // 原目标直接设置为第一个子周期
                    splitedTargetList.add(resetSplitTartget(settlePeriodMap, target, settlePeriod));
                } else {
                    // 其他目标克隆原目标并设置周期
                    splitedTargetList.add(resetSplitTartget(settlePeriodMap, (DynamicObject)OrmUtils.clone(target, false, true),
                            settlePeriod));
                }
            }
        }
        return splitedTargetList;
    }

    private DynamicObject resetSplitTartget(Map<String, SettlePeriod> settlePeriodMap, DynamicObject splitTarget,
            SettlePeriod settlePeriod) {

        String name = buildTargetNameWithoutFlownum(splitTarget);
        // The suffix uses the period's own index and is added only when the target's period map
        // has more than one entry, so a single-period target keeps the plain name.
        if (!CollectionUtils.isEmpty(settlePeriodMap) && settlePeriodMap.size() > 1) {
            name = name + flowNum(settlePeriod.getIndex());
        }

        splitTarget.set("starttime", settlePeriod.getBeginDate());
        splitTarget.set("endtime", settlePeriod.getEndDate());

        splitTarget.set("name", name);
        return splitTarget;
    }

    private String buildTargetNameWithoutFlownum(DynamicObject target) {
        // Relies on the policy reference loaded by loadRefence in afterConvert.
        String policyNumber = target.getDynamicObject("policy").getString("number");
        // 返利形式
        long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");
        String ccKey = null;
        if (isCustomer(rebateClassId)) {
            ccKey = "benifitcustomer";
        } else if (isChannel(rebateClassId)) {
            ccKey = "benifitchl";
        }

        // The name is the policy number directly followed by the beneficiary's name, with no
        // separator; with no recognized class or no beneficiary it is the policy number alone.
        if (StringUtils.isNotEmpty(ccKey) && target.getDynamicObject(ccKey) != null) {
            return policyNumber + target.getDynamicObject(ccKey).getString("name");
        }

        return policyNumber;
    }

    /**
     * Pads the index with FLOWNUM_PREFIX and keeps the last FLOWNUM_LENGTH characters: index 7
     * gives 000007 and then -007, while index 1234 gives 000001234 and then -234.
     */
    public static String flowNum(int idx) {
        String flowNum = FLOWNUM_PREFIX + idx;
        return "-" + flowNum.substring(flowNum.length() - FLOWNUM_LENGTH, flowNum.length());
    }

}
