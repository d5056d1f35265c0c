/*
 * Rejects bills in which one salary adjustment file appears on several detail rows with different
 * adjustment schemes. validate walks each bill's applybillent rows and groups them by adjfile.id.
 * It then collects the distinct entsalaryadjscm.id values in each group. When a group holds more
 * than one, every row of that group is flagged: it adds a message to the bill and is handed, with
 * the map given to the constructor, to ApplyBillValidateHelper.setApplyBillEntryValidateMap.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;

/**
 * Description:定调薪申请单验证器，校验同一个档案的定调薪方案需保持一致
 *
 */
public class ApplyBillSameSalaryAdjScmValidator extends ApplyBillBaseValidator
{
    /**
     * 传递验证结果
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap;

    /**
     * Keeps the caller's map reference rather than a copy, so whatever the helper writes into it
     * during validate is visible to whoever built this validator.
     */
    public ApplyBillSameSalaryAdjScmValidator(Map<Long, Set<Long>> applyBillEntryValidateMap)
    {
        this.applyBillEntryValidateMap = applyBillEntryValidateMap;
    }

    @Override
    public void validate()
    {
        // 处理多个数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1)
        {
            return;
        }

        String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）同一个档案的定调薪方案需保持一致，请调整。",
              "ApplyBillSameSalaryAdjScmValidator_0", "swc-hcdm-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("applybillent");
            // 如果没有数据则跳过当前单据
            if (CollectionUtils.isEmpty(entryColl))
            {
                continue;
            }
            // 根据档案ID进行分组
            final Map<Long, List<DynamicObject>> adjFileIdMap =
                  entryColl.stream().collect(Collectors.groupingBy(entry -> entry.getLong("adjfile.id")));
            // 校验同一个档案的定调薪方案需保持一致
            for (Map.Entry<Long, List<DynamicObject>> fileGroup : adjFileIdMap.entrySet())
            {
                List<DynamicObject> fileEntries = fileGroup.getValue();
                // Distinct scheme ids for one file; duplicates collapse, so rows sharing one
                // scheme count once.
                Set<Long> entSalaryAdjScmIds = new HashSet<>(fileEntries.size());
                for (DynamicObject entry : fileEntries)
                {
                    entSalaryAdjScmIds.add(entry.getLong("entsalaryadjscm.id"));
                }
                // Example: file 10 on three rows with schemes 5, 5 and 6 gives the set {5, 6} of
                // size 2, so all three rows are reported, not only the row with scheme 6; a file
                // on a single row never triggers this.
                if (entSalaryAdjScmIds.size() > 1)
                {
                    for (DynamicObject entry : fileEntries)
                    {
                        String adjFileNumber = entry.getString("adjfilev.number");
                        String empName = entry.getString("employee.name");
                        String empNumber = entry.getString("employee.empnumber");
                        String formatMsg = MessageFormat.format(errorMsg, adjFileNumber, empName, empNumber);
                        // One message per offending row, so a bill can collect several messages
                        // for the same file.
                        this.addMessage(dataEntity, formatMsg);
                        // 完善校验结果
                        ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, entry, applyBillEntryValidateMap);
                    }
                }
            }
        }
    }
}
