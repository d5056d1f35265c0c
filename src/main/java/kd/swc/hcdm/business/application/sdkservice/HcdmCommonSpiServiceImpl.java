/*
 * Answers three checks over stored salary data. checkIsCalculate computes each line's
 * over-standard type and two rates again from its bounds and amount and compares them with what
 * was stored. standardItemCheck and matchStdScmItemEntity load the needed file versions and salary
 * schemes in bulk and scan each scheme's entry rows, sharing containsScope to test a
 * comma-separated scope list.
 */
package kd.swc.hcdm.business.application.sdkservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntityParam;
import kd.sdk.swc.hcdm.common.enums.OverStandardEnum;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Common services of the salary adjustment application.
 */
public class HcdmCommonSpiServiceImpl implements IHcdmCommonSpiService {

    /**
     * A line on a standard (standard table and grade/rank range set) with an amount is calculated
     * when its over-standard type, CR and PR are what its range and amount give; a value the range
     * cannot give (no bound, no middle value) must be empty or zero. Lines off a standard pass.
     */
    @Override
    public Map<String, DecAdjCalcCheckResult> checkIsCalculate(List<DecAdjCalcCheckParam> params) {
        // Keyed by unionId; a duplicate unionId keeps the last line's result.
        Map<String, DecAdjCalcCheckResult> results = new HashMap<>(params.size());
        for (DecAdjCalcCheckParam param : params) {
            BigDecimal amount = param.getAmount();
            Long stdTableId = param.getStdTableId();
            // A line with no table, table id 0, an empty grade/rank range or no amount passes all
            // three checks without any computing.
            if (stdTableId == null || stdTableId == 0L || SWCStringUtils.isEmpty(param.getGradeRankRange()) || amount == null) {
                results.put(param.getUnionId(), new DecAdjCalcCheckResult(true, true, true));
                continue;
            }
            BigDecimal min = param.getMinAmount();
            BigDecimal mid = param.getMiddleAmount();
            BigDecimal max = param.getMaxAmount();
            // An empty stored type becomes null, so it matches the null that overStandardType
            // returns when neither bound exists.
            String storedType = SWCStringUtils.isEmpty(param.getOverStandardType()) ? null : param.getOverStandardType();
            // Example: min 100, max 200, amount 250 gives "2", so a stored "0" fails this check.
            boolean typePass = Objects.equals(overStandardType(amount, min, max), storedType);
            BigDecimal percent = PersonAdjHelper.salaryPercent(amount, mid);
            BigDecimal seeprate = PersonAdjHelper.salarySeeprate(amount, min, max);
            // The three flags are independent: a line may pass the type check and still fail a
            // rate check.
            results.put(param.getUnionId(), new DecAdjCalcCheckResult(typePass, sameRate(percent, param.getSalaryPercent()),
                sameRate(seeprate, param.getSalarySeeprate())));
        }
        return results;
    }

    /**
     * Min is tested first, and each bound is optional; an amount equal to a bound is within it, so
     * amount 100 with min 100 gives "0".
     */
    private static String overStandardType(BigDecimal amount, BigDecimal min, BigDecimal max) {
        // With no bounds the result is null, which only an empty stored type matches.
        if (min == null && max == null) {
            return null;
        }
        if (min != null && amount.compareTo(min) < 0) {
            return OverStandardEnum.BELOW_LIMIT.getCode();
        }
        if (max != null && amount.compareTo(max) > 0) {
            return OverStandardEnum.UPPER_LIMIT.getCode();
        }
        return OverStandardEnum.WITHIN_LIMIT.getCode();
    }

    /** An empty stored rate reads as zero, as the host stores it. */
    private static boolean sameRate(BigDecimal expected, BigDecimal stored) {
        // A null stored rate counts as zero, so a null expected rate passes with a stored value of
        // null or any zero.
        BigDecimal value = stored == null ? BigDecimal.ZERO : stored;
        if (expected == null) {
            return value.signum() == 0;
        }
        // Only the stored value is rounded; compareTo ignores scale, so 0.50 and 0.5 are equal.
        return expected.compareTo(value.setScale(PersonAdjHelper.RATE_SCALE, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * The version's salary scheme must have a row of the standard item whose application scope
     * (comma-separated codes) holds appScope.
     */
    @Override
    public List<StandardItemExistResult> standardItemCheck(List<StandardItemExistParam> params, String appScope) {
        // Each distinct version id is looked up once.
        Set<Long> versionIds = params.stream().map(StandardItemExistParam::getAdjFileVId).collect(Collectors.toSet());
        Map<Long, Long> versionStdScm = new HashMap<>(versionIds.size());
        for (DynamicObject version : new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id,stdscm",
                new QFilter[] {new QFilter("id", "in", versionIds)})) {
            versionStdScm.put(version.getLong("id"), version.getLong("stdscm"));
        }
        Map<Long, DynamicObject> stdScms = new HashMap<>(versionStdScm.size());
        // Whole schemes are loaded so that their entryentity rows, with standard item and scope,
        // can be read.
        for (DynamicObject stdScm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "in", versionStdScm.values())})) {
            stdScms.put(stdScm.getLong("id"), stdScm);
        }
        List<StandardItemExistResult> results = new ArrayList<>(params.size());
        for (StandardItemExistParam param : params) {
            // A version that was not found gives a null scheme id, stdScms.get(null) returns null,
            // and the result is false.
            DynamicObject stdScm = stdScms.get(versionStdScm.get(param.getAdjFileVId()));
            // The item and the scope must match on the same row; a row of the item under another
            // scope does not count.
            boolean exists = stdScm != null && stdScm.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getLong("standarditem.id") == param.getStandardItemId()
                    && containsScope(row.getString("appscope"), appScope));
            // One result per parameter, in input order, duplicates included.
            results.add(new StandardItemExistResult(param.getAdjFileVId(), param.getStandardItemId(), exists));
        }
        return results;
    }

    @Override
    public Map<String, StdScmItemEntity> matchStdScmItemEntity(List<StdScmItemEntityParam> params, String applyScope) {
        Map<String, StdScmItemEntity> result = new HashMap<>(params.size());
        // Empty input returns an empty map without querying.
        if (params.isEmpty()) {
            return result;
        }
        Set<Long> stdScmVIds = params.stream().map(StdScmItemEntityParam::getStdScmVId).collect(Collectors.toSet());
        // Only the entry fields the match needs are selected; their references are read through
        // .id below.
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").query(
                "id,entryentity.salarystandard,entryentity.standarditem,entryentity.salstructurent,entryentity.appscope",
                new QFilter[]{new QFilter("id", "in", stdScmVIds)});
        Map<Long, DynamicObject> stdScmMap = Arrays.stream(stdScms)
                .collect(Collectors.toMap(stdScm -> stdScm.getLong("id"), stdScm -> stdScm));
        for (StdScmItemEntityParam param : params) {
            DynamicObject stdScm = stdScmMap.get(param.getStdScmVId());
            // A scheme version that was not found leaves the key out of the result instead of
            // mapping it to null.
            if (stdScm == null) {
                continue;
            }
            for (DynamicObject entry : stdScm.getDynamicObjectCollection("entryentity")) {
                // The first row in entry order wins if its item and structure match, its standard
                // is set (id not 0) and its scope list holds applyScope; later rows are not
                // checked.
                if (entry.getLong("standarditem.id") == param.getItemId()
                        && entry.getLong("salstructurent.id") == param.getSalaryStructureId()
                        && entry.getLong("salarystandard.id") != 0L
                        && containsScope(entry.getString("appscope"), applyScope)) {
                    result.put(param.getKey(), new StdScmItemEntity(entry.getLong("salarystandard.id")));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scopes are split on commas and matched exactly: "A,B" holds "B" but "A, B" does not, because
     * the space stays; a null list holds nothing.
     */
    private static boolean containsScope(String appScopes, String applyScope) {
        return appScopes != null && Arrays.asList(appScopes.split(",")).contains(applyScope);
    }
}
