/*
 * Checks that salary adjustment bills fill the required header field and that each detail row
 * fills its required fields. It raises one non-fatal error per bill for a missing header value and
 * one per incomplete row. The bill type passed to the constructor picks which entry collection is
 * walked and which entry name appears in row messages. Bill types other than "1" or "2" are not
 * checked at all. Display names come from entity metadata and are joined with "、" in the order the
 * fields are listed.
 */
package kd.swc.hcdm.opplugin.validator.common.biz;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 定调薪通用必填项校验
 */
public class MustInputValidator extends AbstractValidator {

    /**
     * Header fields every bill must fill; a value counts as missing whenever
     * SWCObjectUtils.isEmpty reports it empty.
     */
    private static List<String> MUST_INPUT_FIELDS = Collections.singletonList("salaryadjrsn");
    /**
     * Required per-row fields; list order sets the order of names in a row's message, so a row
     * lacking both currency and amount lists currency's display name before amount's.
     */
    private static List<String> MUST_INPUT_ENTRY_FIELDS = Arrays.asList("standarditem", "frequency", "currency", "amount", "startdate");
    private String billType;

    public MustInputValidator(String billType) {
        this.billType = billType;
    }

    @Override
    public void validate() {
        if (!"1".equals(this.billType) && !"2".equals(this.billType)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        String entryKey;
        String entryName;
        if ("1".equals(this.billType)) {
            entryKey = "applybillent";
            entryName = ResManager.loadKDString("定调薪明细信息", "MustInputValidator_0", "swc-hcdm-opplugin", new Object[0]);
        } else {
            entryKey = "entryentity";
            entryName = ResManager.loadKDString("定薪明细信息", "MustInputValidator_1", "swc-hcdm-opplugin", new Object[0]);
        }
        // Header metadata is read from the first bill only and reused for every bill, so all bills
        // given to one validator are expected to share this entity type.
        DataEntityPropertyCollection properties = dataEntities[0].getDataEntity().getDataEntityType().getProperties();
        String mustInputMsg = ResManager.loadKDString("请填写：{0}。", "MustInputValidator_2", "swc-hcdm-opplugin", new Object[0]);
        String entryMustInputMsg = ResManager.loadKDString("请填写“{0}”第{1}行：{2}。", "MustInputValidator_3", "swc-hcdm-opplugin", new Object[0]);
        // Left null until a bill with rows is met; bills with no rows never need entry metadata.
        DataEntityPropertyCollection entryProperties = null;
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            List<IDataEntityProperty> failProperties = new ArrayList(properties.size());
            // 头字段检查
            for (String field : MUST_INPUT_FIELDS) {
                Object value = dataEntity.get(field);
                if (SWCObjectUtils.isEmpty(value)) {
                    failProperties.add(properties.get(field));
                }
            }
            if (CollectionUtils.isNotEmpty(failProperties)) {
                String names = failProperties.stream().map(prop -> prop.getDisplayName().getLocaleValue()).collect(Collectors.joining("、"));
                this.addErrorMessage(extDataEntity, MessageFormat.format(mustInputMsg, names));
            }
            // 明细必填项
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(entryKey);
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }
            // Entry metadata is resolved from the first non-empty entry collection and then reused
            // for later bills, which assumes every bill's rows share one entry type.
            if (null == entryProperties) {
                entryProperties = entryEntities.get(0).getDataEntityType().getProperties();
            }
            // Row numbers are 1-based and advance for every row, passing or failing, so an error
            // on the third row says 3 even when rows 1 and 2 were complete.
            int rowNum = 1;
            for (DynamicObject entryEntity : entryEntities) {
                List<IDataEntityProperty> failEntryProperties = new ArrayList(entryProperties.size());
                for (String field : MUST_INPUT_ENTRY_FIELDS) {
                    Object value = entryEntity.get(field);
                    if (SWCObjectUtils.isEmpty(value)) {
                        failEntryProperties.add(entryProperties.get(field));
                    }
                }
                if (CollectionUtils.isNotEmpty(failEntryProperties)) {
                    String names = failEntryProperties.stream().map(prop -> prop.getDisplayName().getLocaleValue()).collect(Collectors.joining("、"));
                    this.addErrorMessage(extDataEntity, MessageFormat.format(entryMustInputMsg, entryName, rowNum, names));
                }
                rowNum++;
            }
        }
    }

}
