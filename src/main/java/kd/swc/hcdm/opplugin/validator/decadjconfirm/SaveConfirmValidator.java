/*
 * Validates decision adjustment confirmation records before they are saved, adding per-record
 * error messages rather than stopping the batch. validate runs two independent checks over the
 * same data entities. The first loads existing hcdm_decadjconfirm rows and flags any record whose
 * adjustment file and bizbillno pair already belongs to another record. The second checks the
 * multi-select transcondition field and rejects code "3" when it is combined with any other code.
 */
package kd.swc.hcdm.opplugin.validator.decadjconfirm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SaveConfirmValidator extends AbstractValidator {

    /**
     * Both checks always run, so one record can get a duplicate error and a transcondition error
     * in the same pass.
     */
    @Override
    public void validate() {
        // 校验生成单据是否重复
        validateUniqueAdjConfirm();
        // 定调薪数据生效时机
        validateTranscondition();
    }

    private void validateTranscondition() {
        // The placeholders are filled in order with the file number, employee name and employee
        // number.
        String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）定调薪数据生效时机多选时只能选择确认和放弃，不能选择确认、审批通过或放弃、审批通过，请调整。",
                "SaveConfirmValidator_1", "swc-hcdm-opplugin");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String transcondition = dataEntity.getString("transcondition");
            if (HRStringUtils.isNotEmpty(transcondition)) {
                // Blank pieces are skipped and repeated codes collapse in the set, so "1,,1"
                // counts as one code and "" adds nothing.
                String[] split = transcondition.split(",");
                Set<String> transconditions = new HashSet<>(split.length);
                for (String transconditionCode : split) {
                    if (HRStringUtils.isNotEmpty(transconditionCode)) {
                        transconditions.add(transconditionCode);
                    }
                }
                // Code "3" is only allowed on its own. "3" and "3,3" pass, while "1,3" gives size
                // 2 and fails.
                if (transconditions.contains("3") && transconditions.size() > 1) {
                    String adjFileNumber = dataEntity.getString("adjfile.number");
                    String empName = dataEntity.getString("employee.name");
                    String empNumber = dataEntity.getString("employee.empnumber");
                    this.addErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, adjFileNumber, empName, empNumber));
                }
            }
        }
    }

    /**
     * 校验只能生成一条定调薪确认数据
     */
    private void validateUniqueAdjConfirm(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> adjFileIds = new ArrayList<>(dataEntities.length);
        List<String> billNos = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            adjFileIds.add(dataEntity.getLong("adjfile.id"));
            billNos.add(dataEntity.getString("bizbillno"));
        }
        // The two in-lists are built separately, so the load can return rows whose file and bill
        // number come from different incoming records; the exact-pair key below keeps those from
        // matching.
        QFilter adjFileIdFilter = new QFilter("adjfile", "in", adjFileIds);
        QFilter billNosFilter = new QFilter("bizbillno", "in", billNos);

        HRBaseServiceHelper confirmOrm = new HRBaseServiceHelper("hcdm_decadjconfirm");
        DynamicObject[] queryResult = confirmOrm.load("id,adjfile,bizbillno", new QFilter[]{adjFileIdFilter, billNosFilter});
        Map<String, Long> existKeys = new HashMap<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            // The key pairs a file id with a bill number, e.g. file 1001 with bill BN01 gives
            // "1001_BN01".
            String key = dynamicObject.getString("adjfile.id") + "_" + dynamicObject.getString("bizbillno");
            existKeys.put(key, dynamicObject.getLong("id"));
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long currentId = dataEntity.getLong("id");
            String key = dataEntity.getString("adjfile.id") + "_" + dataEntity.getString("bizbillno");
            Long existId = existKeys.get(key);
            // An equal id means the stored row is this same record being saved again, so only a
            // different id counts as a duplicate.
            if (existId != null && existId != currentId) {
                String errorMsg = ResManager.loadKDString("单据编号{0}：{1}({2})已生成定调薪确认，不允许重复生成。",
                        "SaveConfirmValidator_0", "swc-hcdm-opplugin",
                        dataEntity.getString("bizbillno"),
                        dataEntity.getString("employee.name"), dataEntity.getString("employee.empnumber"));
                this.addErrorMessage(extendedDataEntity, errorMsg);
            } else {
                // Recording this record's id lets a later entity in the same batch with the same
                // pair and a different id be flagged. The first one keeps the key.
                existKeys.put(key, currentId);
            }
        }
    }
}
