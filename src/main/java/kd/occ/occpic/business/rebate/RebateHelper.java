/*
 * Cuts a rebate policy's validity range into settle periods and hands those periods to rebate
 * targets. It also opens the custom push form, saves a custom range on policies and fills in the
 * rebate class of old targets. getSettlePeriodMap walks period starts found by
 * calFistDayForSettlePeriod, names each one with buildSettlePeriodKey and clips the first and last
 * to the range. getSplitSettlePeriodList and the target overload read the target's policy once per
 * cache map supplied by the caller. That map holds the full period map under the policy id and any
 * custom-range map under the id plus CUSTOM_CACHE_SUFFIX.
 */
package kd.occ.occpic.business.rebate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.common.pojo.SettlePeriod;

/**
 * Rebate policy helpers: settle periods of a policy, the custom push of targets and the upgrade of
 * old rebate records.
 * <p>
 * Settle period codes (combo {@code settperiod} of the policy): {@code M} month, {@code Q} quarter,
 * {@code H} half year, {@code Y} year. Period keys, also used as names: {@code 2026-01},
 * {@code 2026-Q1}, {@code 2026-H1}, {@code 2026}. A custom date range is the comma-joined keys, e.g.
 * {@code 2026-01,2026-03}; the policy id text is the comma-joined ids, e.g. {@code 101,102}.
 */
public class RebateHelper {

    /**
     * Settle period codes; getMonthsOfSettlePeriod maps them to 1, 3, 6 and 12 months, and any
     * other code gets 0.
     */
    private static final String SETTPERIOD_MONTH = "M";
    private static final String SETTPERIOD_QUARTER = "Q";
    private static final String SETTPERIOD_HALFYEAR = "H";
    private static final String SETTPERIOD_YEAR = "Y";

    /**
     * Entity ids of policies and targets, and the form that showCustomPushTarget opens.
     */
    private static final String ENTITY_POLICY = "occpic_rebatepolicy";
    private static final String ENTITY_TARGET = "occpic_rebatetarget";
    private static final String FORM_CUSTOMPUSHTARGET = "occpic_custompushtarget";

    /**
     * Joins and splits both custom range keys and policy ids.
     */
    private static final String SEPARATOR = ",";
    /**
     * Appended to a policy id, so a policy's custom-range map sits in the same cache as its full
     * map without the two keys clashing.
     */
    private static final String CUSTOM_CACHE_SUFFIX = "#custom";

    private RebateHelper() {
    }

    /**
     * Cuts start..end into the periods of the settle period code, the first and last clipped to
     * start and end, in time order. A non-blank custom range (comma-joined keys) keeps only its
     * periods; the index stays the 1-based position among all periods.
     */
    public static Map<String, SettlePeriod> getSettlePeriodMap(String settperiod, Date start, Date end, String customRange) {
        // A linked map, so iteration gives the periods in time order; the early returns hand it
        // back empty.
        Map<String, SettlePeriod> settlePeriodMap = new LinkedHashMap<>();
        int months = getMonthsOfSettlePeriod(settperiod);
        // An unknown or null code, or a missing date, yields an empty map rather than the
        // exception the cal* methods throw.
        if (months <= 0 || start == null || end == null) {
            return settlePeriodMap;
        }
        // Both ends are cut to midnight so the time of day on either date does not affect the
        // comparisons or the clipping; an end of 2025-05-05 15:00 still clips the last period to
        // 2025-05-05.
        Date startDay = truncateDay(start);
        Date endDay = truncateDay(end);
        // A start after the end gives no period; equal days give one.
        if (startDay.after(endDay)) {
            return settlePeriodMap;
        }

        // Null here means the custom range places no restriction.
        Set<String> customKeySet = parseCustomDateRange(customRange);
        // The loop starts from the first day of the period that holds start, not from start
        // itself, so keys and lengths line up with calendar periods.
        Date periodBegin = calFistDayForSettlePeriod(settperiod, startDay);
        int index = 1;
        // Trace for Q over 2025-02-10..2025-05-05: the loop begins at 2025-01-01 (2025-Q1, clipped
        // to 2025-02-10..2025-03-31), then 2025-04-01 (2025-Q2, clipped to
        // 2025-04-01..2025-05-05); 2025-07-01 is after the end and stops the loop.
        while (!periodBegin.after(endDay)) {
            Date periodEnd = calLastDayForSettlePeriod(settperiod, periodBegin);
            String key = buildSettlePeriodKey(settperiod, periodBegin);
            // The index counts every period of the range, also those the custom range leaves out.
            if (customKeySet == null || customKeySet.contains(key)) {
                // Only the first period can start before startDay, and only the last can end after
                // endDay.
                Date beginDate = periodBegin.before(startDay) ? startDay : periodBegin;
                Date endDate = periodEnd.after(endDay) ? endDay : periodEnd;
                settlePeriodMap.put(key, new SettlePeriod(key, beginDate, endDate, index));
            }
            // periodBegin is always the first of a month, so adding months never clips its day.
            periodBegin = addMonths(periodBegin, months);
            index++;
        }
        return settlePeriodMap;
    }

    /**
     * All settle periods of the target's policy, not narrowed by its custom range; cached by policy
     * id.
     */
    public static Map<String, SettlePeriod> getSettlePeriodMap(DynamicObject target,
            Map<String, Map<String, SettlePeriod>> cache) {
        // A null target or policy, or a policy without a primary key, yields an empty map and
        // loads nothing.
        String policyKey = getPolicyCacheKey(target);
        if (policyKey == null) {
            return new LinkedHashMap<>(0);
        }
        // A null cache still works but loads the policy again on each call; passing one map across
        // many targets of the same policy loads each policy once.
        Map<String, Map<String, SettlePeriod>> policyCache = cache == null ? new HashMap<>(2) : cache;
        cachePolicySettlePeriods(target, policyKey, policyCache);
        // The cached map instance itself is returned, so later callers using the same cache share
        // it.
        return policyCache.get(policyKey);
    }

    /**
     * The periods a target is split into: those of its policy's custom range when the policy has
     * one, else those that have begun by now.
     */
    public static List<SettlePeriod> getSplitSettlePeriodList(DynamicObject target, Date now,
            Map<String, Map<String, SettlePeriod>> cache) {
        String policyKey = getPolicyCacheKey(target);
        if (policyKey == null) {
            return new ArrayList<>(0);
        }
        Map<String, Map<String, SettlePeriod>> policyCache = cache == null ? new HashMap<>(2) : cache;
        cachePolicySettlePeriods(target, policyKey, policyCache);

        // A custom range replaces the time filter below: its periods are returned even when they
        // lie after now.
        Map<String, SettlePeriod> customSettlePeriodMap = policyCache.get(policyKey + CUSTOM_CACHE_SUFFIX);
        if (customSettlePeriodMap != null) {
            return new ArrayList<>(customSettlePeriodMap.values());
        }

        // Without a custom range, a period is kept when its clipped begin date is not after today;
        // monthly periods of 2025 seen on 2025-03-15 give January to March.
        Map<String, SettlePeriod> settlePeriodMap = policyCache.get(policyKey);
        List<SettlePeriod> settlePeriodList = new ArrayList<>(settlePeriodMap.size());
        // A null now means the current time; the truncation makes a period that begins today count
        // as begun.
        Date today = truncateDay(now == null ? new Date() : now);
        for (SettlePeriod settlePeriod : settlePeriodMap.values()) {
            if (!settlePeriod.getBeginDate().after(today)) {
                settlePeriodList.add(settlePeriod);
            }
        }
        return settlePeriodList;
    }

    /**
     * Shifts the date by n whole periods of the code; Q with n = 2 adds six months, and a negative
     * n goes back. An unknown code throws IllegalArgumentException, and a null date returns null.
     */
    public static Date calAddDateForSettlePeriod(String settperiod, Date date, int n) {
        if (date == null) {
            return null;
        }
        return addMonths(date, checkedMonthsOfSettlePeriod(settperiod) * n);
    }

    /**
     * Returns the first day of the period that contains date by rounding the 0-based month down to
     * a multiple of the period length. For Q, 2025-05-05 has month 4, and 4 - 4 % 3 = 3 gives
     * 2025-04-01; for H, August (7) gives July; for Y, every month gives January.
     */
    public static Date calFistDayForSettlePeriod(String settperiod, Date date) {
        if (date == null) {
            return null;
        }
        int months = checkedMonthsOfSettlePeriod(settperiod);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncateDay(date));
        int month = calendar.get(Calendar.MONTH);
        // The day is set to 1 before the month, so a day such as the 31st cannot overflow a
        // shorter target month and roll the date forward.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month - month % months);
        return calendar.getTime();
    }

    /**
     * Returns the first day of the period plus its length minus one day; Q on 2025-05-05 gives
     * 2025-04-01, plus 3 months is 2025-07-01, minus a day is 2025-06-30. An unknown code throws.
     */
    public static Date calLastDayForSettlePeriod(String settperiod, Date date) {
        if (date == null) {
            return null;
        }
        int months = checkedMonthsOfSettlePeriod(settperiod);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calFistDayForSettlePeriod(settperiod, date));
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * Keys are trimmed, nulls and blanks are dropped, and duplicates are kept once at their first
     * place, so {"2025-02", " 2025-05", "2025-02"} gives "2025-02,2025-05". Null or all-blank
     * input gives an empty string, which parseCustomDateRange reads as no range.
     */
    public static String formateCusomDateRange(String[] keys) {
        Set<String> keySet = new LinkedHashSet<>();
        if (keys != null) {
            for (String key : keys) {
                if (key != null && !key.trim().isEmpty()) {
                    keySet.add(key.trim());
                }
            }
        }
        return String.join(SEPARATOR, keySet);
    }

    /**
     * Reads comma-joined text as Long ids and skips blank parts, so " 101," gives [101]. A
     * non-numeric part throws NumberFormatException, and null text gives an empty array.
     */
    public static Object[] parsePolicyIdArray(String text) {
        List<Object> policyIdList = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(SEPARATOR)) {
                String id = part.trim();
                if (!id.isEmpty()) {
                    policyIdList.add(Long.valueOf(id));
                }
            }
        }
        return policyIdList.toArray();
    }

    /**
     * Opens the form modally with the settle code, the ids joined by formatePolicyIds and both
     * dates as formatted text in custom parameters, which is where the opened form reads its
     * header from.
     */
    public static void showCustomPushTarget(IFormView view, Object[] policyIds, String settperiod, Date start, Date end) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_CUSTOMPUSHTARGET);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("settperiod", settperiod);
        parameter.setCustomParam("policyidsformatestring", formatePolicyIds(policyIds));
        parameter.setCustomParam("starttime", DateUtil.getDateFormat(start));
        parameter.setCustomParam("endtime", DateUtil.getDateFormat(end));
        view.showForm(parameter);
    }

    /**
     * Writes one custom range to every policy found for the ids and saves them in a single call.
     * Only customdaterange is loaded, ids without a record are passed over, and null or empty ids
     * do nothing.
     */
    public static void updateRebatePolicy(Object[] policyIds, String customRange) {
        if (policyIds == null || policyIds.length == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", policyIds);
        DynamicObject[] policyArray = BusinessDataServiceHelper.load(ENTITY_POLICY, "customdaterange", qFilter.toArray());
        if (policyArray == null || policyArray.length == 0) {
            return;
        }
        for (DynamicObject policy : policyArray) {
            policy.set("customdaterange", customRange);
        }
        SaveServiceHelper.save(policyArray);
    }

    /**
     * Targets saved before nrebateclass existed take the rebate class of their policy.
     */
    public static void rebateUpgrade() {
        // Every target is loaded, with only its policy and nrebateclass fields.
        DynamicObject[] targetArray = BusinessDataServiceHelper.load(ENTITY_TARGET, "policy,nrebateclass", new QFilter[0]);
        if (targetArray == null || targetArray.length == 0) {
            return;
        }

        List<DynamicObject> upgradeTargetList = new ArrayList<>(targetArray.length);
        Set<Long> policyIdSet = new HashSet<>(targetArray.length);
        for (DynamicObject target : targetArray) {
            long policyId = target.getLong("policy_id");
            // A target qualifies when it has no rebate class yet but does have a policy; the set
            // makes each policy id appear only once in the query.
            if (target.getLong("nrebateclass_id") <= 0 && policyId > 0) {
                upgradeTargetList.add(target);
                policyIdSet.add(policyId);
            }
        }
        if (upgradeTargetList.isEmpty()) {
            return;
        }

        Map<Long, Long> policyId2RebateClassIdMap = new HashMap<>(policyIdSet.size());
        // One query covers all gathered policies; only those whose rebateclass value is above 0
        // enter the map.
        DynamicObjectCollection policyCol = QueryServiceHelper.query(ENTITY_POLICY, "id,rebateclass",
                new QFilter("id", "in", policyIdSet).toArray());
        if (policyCol != null) {
            for (DynamicObject policy : policyCol) {
                if (policy.getLong("rebateclass") > 0) {
                    policyId2RebateClassIdMap.put(policy.getLong("id"), policy.getLong("rebateclass"));
                }
            }
        }

        List<DynamicObject> saveTargetList = new ArrayList<>(upgradeTargetList.size());
        for (DynamicObject target : upgradeTargetList) {
            Long rebateClassId = policyId2RebateClassIdMap.get(target.getLong("policy_id"));
            // A policy without a rebate class leaves its targets as they are.
            if (rebateClassId != null) {
                target.set("nrebateclass_id", rebateClassId);
                saveTargetList.add(target);
            }
        }
        if (!saveTargetList.isEmpty()) {
            // All changed targets are saved in one batch; nothing is saved when none changed.
            SaveServiceHelper.save(saveTargetList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The cache key is the policy's primary key as text; it is null when there is no target, no
     * policy or no key.
     */
    private static String getPolicyCacheKey(DynamicObject target) {
        if (target == null) {
            return null;
        }
        DynamicObject policy = target.getDynamicObject("policy");
        Object policyId = policy == null ? null : policy.getPkValue();
        return policyId == null ? null : String.valueOf(policyId);
    }

    /**
     * Loads the target's policy once per cache: its full period map goes under the policy id, and
     * the periods of its custom range, when it has one, under the id with CUSTOM_CACHE_SUFFIX.
     */
    private static void cachePolicySettlePeriods(DynamicObject target, String policyKey,
            Map<String, Map<String, SettlePeriod>> cache) {
        // An entry under the policy id means both maps were already built for this cache.
        if (cache.containsKey(policyKey)) {
            return;
        }
        // policy is non-null here, because getPolicyCacheKey returned a key for the same target.
        DynamicObject policy = target.getDynamicObject("policy");
        DynamicObject storedPolicy = BusinessDataServiceHelper.loadSingle(policy.getPkValue(), ENTITY_POLICY,
                "settperiod,starttime,endtime,customdaterange");
        // The stored record is preferred, since the custom range may have been written after the
        // target took its copy of the policy.
        if (storedPolicy != null) {
            policy = storedPolicy;
        }
        String settperiod = policy.getString("settperiod");
        Date startTime = policy.getDate("starttime");
        Date endTime = policy.getDate("endtime");
        // The full map is built with no custom filter, so its indexes count every period of the
        // policy.
        cache.put(policyKey, getSettlePeriodMap(settperiod, startTime, endTime, null));

        String customRange = policy.getString("customdaterange");
        // Only a range with at least one key adds the suffixed entry; getSplitSettlePeriodList
        // treats a missing entry as no custom range.
        if (parseCustomDateRange(customRange) != null) {
            cache.put(policyKey + CUSTOM_CACHE_SUFFIX, getSettlePeriodMap(settperiod, startTime, endTime, customRange));
        }
    }

    /**
     * Keys of a custom range, or null when the range is blank (no restriction).
     */
    private static Set<String> parseCustomDateRange(String customRange) {
        // Blank text, or text made only of separators and spaces such as " , ", gives null.
        if (customRange == null || customRange.trim().isEmpty()) {
            return null;
        }
        // A hash set is enough because the keys are only used for membership tests.
        Set<String> keySet = new HashSet<>();
        for (String part : customRange.split(SEPARATOR)) {
            String key = part.trim();
            if (!key.isEmpty()) {
                keySet.add(key);
            }
        }
        return keySet.isEmpty() ? null : keySet;
    }

    /**
     * Calendar months are 0-based, so a period beginning in July 2025 (month 6) gets 2025-07 for
     * M, 2025-Q3 for Q (6 / 3 + 1) and 2025-H2 for H. Every other code falls to the year key;
     * callers only reach this with a known code.
     */
    private static String buildSettlePeriodKey(String settperiod, Date periodBegin) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(periodBegin);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        switch (settperiod) {
            case SETTPERIOD_MONTH:
                return String.format("%04d-%02d", year, month + 1);
            case SETTPERIOD_QUARTER:
                return String.format("%04d-Q%d", year, month / 3 + 1);
            case SETTPERIOD_HALFYEAR:
                return String.format("%04d-H%d", year, month / 6 + 1);
            default:
                return String.format("%04d", year);
        }
    }

    /**
     * Months in one period of the code, 0 for an unknown code.
     */
    private static int getMonthsOfSettlePeriod(String settperiod) {
        if (settperiod == null) {
            return 0;
        }
        switch (settperiod) {
            case SETTPERIOD_MONTH:
                return 1;
            case SETTPERIOD_QUARTER:
                return 3;
            case SETTPERIOD_HALFYEAR:
                return 6;
            case SETTPERIOD_YEAR:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Used by the public cal* methods, which throw IllegalArgumentException where
     * getSettlePeriodMap returns an empty map.
     */
    private static int checkedMonthsOfSettlePeriod(String settperiod) {
        int months = getMonthsOfSettlePeriod(settperiod);
        if (months <= 0) {
            throw new IllegalArgumentException("unknown settle period: " + settperiod);
        }
        return months;
    }

    /**
     * Calendar.add clips the day to the end of a shorter month.
     */
    private static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * Returns midnight of the date in the default time zone; the date must not be null.
     */
    private static Date truncateDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Joins the trimmed text of each non-null, non-blank id with commas, so 11L and 12L give
     * "11,12"; null gives an empty string.
     */
    private static String formatePolicyIds(Object[] policyIds) {
        List<String> idList = new ArrayList<>(policyIds == null ? 0 : policyIds.length);
        if (policyIds != null) {
            for (Object policyId : policyIds) {
                if (policyId != null && !policyId.toString().trim().isEmpty()) {
                    idList.add(policyId.toString().trim());
                }
            }
        }
        return String.join(SEPARATOR, idList);
    }

}
