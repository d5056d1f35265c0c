package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A salary standard: its header, its items and grades by name, and its amounts.
 */
public class SalaryStandardEntryData {

    private final StdBaseEntity stdBaseEntity = new StdBaseEntity();

    /** Standard item id to its name, in the standard's order. */
    private final Map<Long, String> itemNames = new LinkedHashMap<>(16);

    /** Grade index to its name, in the standard's order. */
    private final Map<Integer, String> gradeNames = new LinkedHashMap<>(16);

    private final List<StdAmountData> amounts = new ArrayList<>(16);

    public StdBaseEntity getStdBaseEntity() {
        return stdBaseEntity;
    }

    public Map<Long, String> getItemNames() {
        return itemNames;
    }

    public Map<Integer, String> getGradeNames() {
        return gradeNames;
    }

    public List<StdAmountData> getAmounts() {
        return amounts;
    }
}
