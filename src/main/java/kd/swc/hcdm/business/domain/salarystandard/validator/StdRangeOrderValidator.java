/*
 * Groups a standard's amounts by item and grade, and orders each group's values by value type. It
 * reports one error for each group whose present values decrease.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdAmountData;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;

/**
 * In each grade of each item, the minimum, middle and maximum amounts (value types "1", "2", "3")
 * must not decrease.
 */
public class StdRangeOrderValidator implements IStdValidator {

    @Override
    public ValidateResult validate(ValidateContext<SalaryStandardEntryData> context) {
        SalaryStandardEntryData data = context.getData();
        // The key is "itemId#gradeIndex"; LinkedHashMap keeps first-seen order, so messages follow
        // the amount list.
        Map<String, TreeMap<String, BigDecimal>> ranges = new LinkedHashMap<>(16);
        Map<String, StdAmountData> firstOfRange = new LinkedHashMap<>(16);
        for (StdAmountData amount : data.getAmounts()) {
            String key = amount.getItemId() + "#" + amount.getGradeIndex();
            firstOfRange.putIfAbsent(key, amount);
            // The TreeMap sorts value types as strings into the order "1", "2", "3". A repeated
            // value type in a group overwrites the earlier value, and a null value type throws.
            ranges.computeIfAbsent(key, k -> new TreeMap<>()).put(amount.getValueType(), amount.getValue());
        }
        String template = ResManager.loadKDString("薪酬项目“{0}”薪等“{1}”的最小值、中间值、最大值须从小到大，请调整。",
            "StdRangeOrderValidator_0", "swc-hcdm-business");
        List<String> errors = new ArrayList<>(4);
        for (Map.Entry<String, TreeMap<String, BigDecimal>> range : ranges.entrySet()) {
            BigDecimal previous = null;
            for (BigDecimal value : range.getValue().values()) {
                // Missing values are skipped, so min 100 with no middle and max 80 still fails.
                if (value == null) {
                    continue;
                }
                // Equal neighbours pass, and compareTo ignores scale. Example: min 5000 then
                // middle 4000 fails at the middle.
                if (previous != null && value.compareTo(previous) < 0) {
                    StdAmountData amount = firstOfRange.get(range.getKey());
                    errors.add(MessageFormat.format(template, data.getItemNames().get(amount.getItemId()),
                        data.getGradeNames().get(amount.getGradeIndex())));
                    // Reports one message per group, even when several steps decrease.
                    break;
                }
                previous = value;
            }
        }
        // An empty list makes this result successful.
        return new ValidateResult(errors, ErrorLevel.Error);
    }
}
