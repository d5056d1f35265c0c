/*
 * Rejects saving push-down records that duplicate a stored record for the same bill, adjustment
 * file and standard item. validate groups the incoming records by billid. It loads stored
 * hcdm_appbillsyncrecord rows for those bills whose syncstatus is "1", "2" or "3". It then
 * compares each stored row's key from CandidateDecApprovalBillServiceHelper.getUnionKey with the
 * key of every incoming record of the same bill. Incoming records are compared only against stored
 * rows, not against each other.
 */
package kd.swc.hcdm.opplugin.validator.applybillsyncrecord;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 申请单下推记录保存验证器
 **/
public class ApplyBillSyncRecordValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(ApplyBillSyncRecordValidator.class);

    /**
     * 校验同一申请单下是否已存在相同档案和标准项目的下推记录
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // Grouping lets each stored row be matched only against incoming records of its own bill.
        Map<Long, List<ExtendedDataEntity>> billIdToEntities = Arrays.stream(dataEntities).collect(
                Collectors.groupingBy(ex -> ex.getDataEntity().getLong("billid")));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
        QFilter filter = new QFilter("billid", "in", billIdToEntities.keySet());
        filter.and(new QFilter("syncstatus", "in",
                new String[]{"1",
                        "2",
                        "3"}));
        DynamicObject[] appBillSyncRecords = helper.loadDynamicObjectArray(new QFilter[]{filter});

        // No stored rows in those statuses means nothing can collide, so the messages are never
        // loaded.
        if (ArrayUtils.isEmpty(appBillSyncRecords)) {
            return;
        }

        String applyMsg = ResManager.loadKDString("申请单{0}:", "ApplyBillSyncRecordValidator_0", "swc-hcdm-opplugin");
        String adjFileNumberMsg = ResManager.loadKDString("档案{0}：", "ApplyBillSyncRecordValidator_1", "swc-hcdm-opplugin");
        String employeeMsg = ResManager.loadKDString("计薪人员{0}：", "ApplyBillSyncRecordValidator_2", "swc-hcdm-opplugin");
        String repeatError = ResManager.loadKDString("存在相同的下推记录不允许重复添加。", "ApplyBillSyncRecordValidator_3", "swc-hcdm-opplugin");

        for (DynamicObject appBillSyncRecord : appBillSyncRecords) {
            long billId = appBillSyncRecord.getLong("billid");
            if (null != billIdToEntities.get(billId)) {
                Long adjFileId = appBillSyncRecord.getLong("adjfile.id");
                Long standardItemId = appBillSyncRecord.getLong("standarditem.id");
                String key = CandidateDecApprovalBillServiceHelper.getUnionKey(billId, adjFileId, standardItemId);
                List<ExtendedDataEntity> entities = billIdToEntities.get(billId);
                for (ExtendedDataEntity entity : entities) {
                    DynamicObject dataEntity = entity.getDataEntity();
                    Long entityId = dataEntity.getLong("id");
                    Long recordId = appBillSyncRecord.getLong("id");
                    // Skips the incoming record that is the stored row itself, so re-saving an
                    // unchanged record does not flag its own stored copy.
                    if(entityId.equals(recordId)) {
                        continue;
                    }
                    Long newAdjFileId = dataEntity.getLong("adjfile.id");
                    Long newStandardItemId = dataEntity.getLong("standarditem.id");
                    String newKey = CandidateDecApprovalBillServiceHelper.getUnionKey(billId, newAdjFileId, newStandardItemId);
                    // Example: a stored row with id 100, bill 7, file 3 and item 9 and an incoming
                    // record with id 200, bill 7, file 3 and item 9 give equal keys and an error.
                    // An incoming record with id 100 is skipped above, and item 8 gives a
                    // different key.
                    if (SWCStringUtils.equals(key, newKey)) {
                        String empNumber = appBillSyncRecord.getString("employee.empnumber");
                        String adjFileNumber = appBillSyncRecord.getString("adjfile.number");
                        // The message text comes from the stored row and reads bill number, then
                        // employee number, then file number, each of the last two only when not
                        // null, followed by the duplicate notice.
                        StringBuilder messageBuilder = new StringBuilder();
                        try {
                            String billNo = appBillSyncRecord.getString("billno");
                            messageBuilder.append(MessageFormat.format(applyMsg, billNo));
                            if (empNumber != null) {
                                messageBuilder.append(MessageFormat.format(employeeMsg, empNumber));
                            }
                            if (adjFileNumber != null) {
                                messageBuilder.append(MessageFormat.format(adjFileNumberMsg, adjFileNumber));
                            }
                            messageBuilder.append(repeatError);
                            this.addErrorMessage(entity, messageBuilder.toString());
                        } catch (IllegalArgumentException ext) {
                            LOG.error("下推记录保存错误信息格式化失败。", ext);
                            this.addErrorMessage(entity, ext.getMessage());
                        }
                    }
                }
            }

        }

    }
}
