/*
 * Checks whether candidate salary applications may be created from collaboration activities. It
 * first verifies the add permission on hcdm_canddecapprbill and, if that is missing, puts a fatal
 * error on every record and stops. Otherwise it loads the linked applications by id in one call.
 * Per record, it rejects an existing application outside statuses "F" and "E" while the activity
 * is at "10". It then rejects activities at "20", "30" or "40" with their own message, and for any
 * other status requires iscandsetsal to be true.
 */
package kd.swc.hcdm.opplugin.validator.activity;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CandidateActValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Returning here skips every later check, since validatePerm has already put a fatal error
        // on each record.
        if (!validatePerm()) {
            return;
        }

        // Ids go into a Set, so an application shared by several activities is requested once.
        final Set<Long> candSetSalApplIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("candsetsalapplid"))
                .collect(Collectors.toSet());
        final Map<Long, DynamicObject> candSetSalApplDyMap = CandidateDecApprovalBillServiceHelper
                .getCandDecApprovalBillDysById(candSetSalApplIds);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject dynamicObject = dataEntity.getDataEntity();
            final long candSetSalApplId = dynamicObject.getLong("candsetsalapplid");
            final String activityStatus = dynamicObject.getString("activitybase.activitystatus");

            final DynamicObject candSetSalApplDy = candSetSalApplDyMap.get(candSetSalApplId);
            // A record with no linked application, or with one in status "F" or "E", falls through
            // to the status checks. For example, a bill in "A" with activity status "10" is
            // stopped here, but the same bill with activity status "20" gets the pending-end
            // message below instead.
            if(Objects.nonNull(candSetSalApplDy)){
                final String billStatus = candSetSalApplDy.getString("billstatus");
                if(!"F".equals(billStatus) && !"E".equals(billStatus)
                        && "10".equals(activityStatus)){
                    final String msg = ResManager.loadKDString("{0}：已存在定薪申请单，无法再次创建候选人定薪申请单。",
                            "CandidateActValidator_5", "swc-hcdm-opplugin",
                            new Object[]{
                                    dynamicObject.getString("activitybase.number")
                            });
                    this.addFatalErrorMessage(dataEntity, msg);
                    // continue keeps the record from getting a second message from the status
                    // checks.
                    continue;
                }
            }
            if (!"20".equals(activityStatus)
                    && !"30".equals(activityStatus)
                    && !"40".equals(activityStatus)
                    ) {
                // Reached for "10" without a blocking bill, and for any status outside "20", "30"
                // and "40", including null.
                final boolean isCandSetSal = dynamicObject.getBoolean("iscandsetsal");
                if (!isCandSetSal) {
                    final String msg = ResManager.loadKDString("{0}：只有候选人定薪协作的活动状态为“是”才能创建候选人定薪申请单。",
                            "CandidateActValidator_4", "swc-hcdm-opplugin",
                            new Object[]{dynamicObject.getString("activitybase.number")});
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            } else {
                String msg = null;
                switch (activityStatus) {
                    case "20":
                        msg = ResManager.loadKDString("{0}：候选人定薪协作待结束，无法创建候选人定薪申请单。",
                                "CandidateActValidator_1", "swc-hcdm-opplugin",
                                new Object[]{dynamicObject.getString("activitybase.number")});
                        break;
                    case "30":
                        msg = ResManager.loadKDString("{0}：候选人定薪协作已结束，无法创建候选人定薪申请单。",
                                "CandidateActValidator_2", "swc-hcdm-opplugin",
                                new Object[]{dynamicObject.getString("activitybase.number")});
                        break;
                    case "40":
                        msg = ResManager.loadKDString("{0}：候选人定薪协作已经作废，无法创建候选人定薪申请单。",
                                "CandidateActValidator_3", "swc-hcdm-opplugin",
                                new Object[]{dynamicObject.getString("activitybase.number")});
                        break;
                    // The outer condition lets only "20", "30" and "40" into this branch, so msg
                    // is always set before it is added.
                    default:
                        break;
                }
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 校验候选人定薪申请单的新增权限
     */
    private boolean validatePerm() {
        // When the option is absent the default is "false", so the permission lookup runs unless
        // ishasright is exactly "true".
        final String isHasRight = this.getOption().getVariableValue("ishasright", String.valueOf(false));
        if (!StringUtils.equals("true", isHasRight)) {
            //补充候选人定薪申请新增权限校验
            boolean hasNewPermission = SWCPermissionServiceHelper.hasPerm(
                    getCheckRightAppId("0VO5EV13=I9W"),
                    "hcdm_canddecapprbill", "47156aff000000ac");
            if (!hasNewPermission) {
                // The application entity's display name, in the current locale, is put into the
                // message.
                final String entityDescName = EntityMetadataCache
                        .getDataEntityType("hcdm_canddecapprbill")
                        .getDisplayName().getLocaleValue();
                final String msg =
                        ResManager.loadKDString("没有“%s”的“新增”权限，请联系管理员。",
                                "CandidateActValidator_6",
                                "swc-hcdm-opplugin", new Object[]{entityDescName});
                // Every record gets the same message, because the permission is checked once for
                // the whole batch rather than per record.
                Arrays.stream(dataEntities)
                        .forEach(dataEntity -> this.addFatalErrorMessage(dataEntity, msg));
                return false;
            }
        }
        return true;
    }
}
