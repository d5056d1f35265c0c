/*
 * Builds a salary standard data object from a standard model, filling in the currency and
 * frequency ids, item names, grade names by index, and the amount cells of salarystddata_a.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdAmountData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdBaseEntity;

/**
 * Converts a salary standard row into its data object.
 */
public final class EntityConverter {

    private EntityConverter() {
    }

    /**
     * @param keepEmptyData whether amounts without a value are kept (as null); otherwise they are left out
     */
    public static SalaryStandardEntryData fetchEntityFromModel(DynamicObject model, boolean keepEmptyData) {
        SalaryStandardEntryData data = new SalaryStandardEntryData();
        StdBaseEntity base = data.getStdBaseEntity();
        base.setCurrencyId(model.getLong("currency.id"));
        base.setFrequencyId(model.getLong("frequency.id"));
        for (DynamicObject item : model.getDynamicObjectCollection("salarystditem")) {
            // Items whose salary item id is 0 get no name entry, and a later item with the same id
            // replaces the earlier name.
            if (item.getLong("salaryitem.id") != 0L) {
                data.getItemNames().put(item.getLong("salaryitem.id"), item.getString("salaryitem.name"));
            }
        }
        for (DynamicObject grade : model.getDynamicObjectCollection("gradeentry")) {
            // Grade names are keyed by gradeentryindex, the same index each amount cell carries to
            // point at its grade.
            data.getGradeNames().put(grade.getInt("gradeentryindex"), grade.getString("grade"));
        }
        for (DynamicObject amount : model.getDynamicObjectCollection("salarystddata_a")) {
            BigDecimal value = amount.getBigDecimal("stddata");
            // With keepEmptyData false, a cell without stddata is dropped; with true, it is kept
            // with a null value, so the list then has one entry per row.
            if (value != null || keepEmptyData) {
                data.getAmounts().add(new StdAmountData(amount.getLong("salarystditemid_a"), amount.getInt("gradeentryindex"),
                    amount.getString("standardpropvalue"), value));
            }
        }
        return data;
    }
}
