/*
 * Guards physical deletion of salary adjustment files by looking up records that still reference
 * them. It collects all file ids, asks SalaryAdjFileServiceHelper for relation messages keyed by
 * file id, and uses only the "apprBillRelateLog" group. Each file with a non-blank message gets a
 * non-fatal error showing the file number, the employee name and number, and that message.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>物理删除校验器-校验定调薪档案所关联的记录</p>
 */
public class AdjFileCheckRefrenceValidator extends AbstractValidator {

    @Override
    public void validate() {
        String relateFormatStr = ResManager.loadKDString("档案编号({0})：{1}（{2}）{3}",
                "AdjFileCheckRefrenceValidator_0", "swc-hcdm-opplugin", new Object[0]);

        // 取所有档案的id校验
        // Collecting into a set drops duplicate ids, so each file is looked up once even if it
        // appears twice in the batch.
        Set<Long> fileIds = Arrays.stream(this.dataEntities).map(exEntity -> exEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());

        String opName = this.getOperationName();
        // 获取档案的关联记录
        Map<String, Map<Long, String>> relateMap = SalaryAdjFileServiceHelper.buildAdjFileRelateLog(fileIds, opName);
        // Only approval-bill relations are read from the returned map; any other groups it
        // contains are ignored here.
        Map<Long, String> apprBillRelateLog = relateMap.get("apprBillRelateLog");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject adjFile = dataEntity.getDataEntity();
            Long fileId = adjFile.getLong("id");
            String personNum = adjFile.getString("employee.empnumber");
            String personName = adjFile.getString("employee.name");
            String number = adjFile.getString("number");
            // A file with no entry yields null, which isBlank treats as no relation, so the file
            // passes.
            String apprBillRelateMsg = apprBillRelateLog.get(fileId);

            // Blank or whitespace-only messages also pass.
            if (StringUtils.isNotBlank(apprBillRelateMsg)) {
                this.addErrorMessage(dataEntity, MessageFormat.format(relateFormatStr, number, personName, personNum, apprBillRelateMsg));
            }
        }
    }
}
