/*
 * Blocks delete and save of salary adjustment files whose filestatus is E or D, with one
 * exception. validate filters by operation key and status, and addMessage picks the message. For a
 * D file saved through saveafteraudit with the "isFromCoord" option set to "true", addMessage
 * instead sets filestatus to C on the entity and lets it pass.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * <p>
 * 薪酬档案状态校验
 *
 */
public class AdjFileStatusValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AdjFileStatusValidator.class);

    private static final Set<String> checkStatusSet = ImmutableSetUtil.of("E", "D");

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        String isFromCoord = this.getOption().getVariableValue("isFromCoord", "false");
        logger.info("operationKey: {}, isFromCoord: {}", operationKey, isFromCoord);
        // Any other operation key passes without a check.
        if ("delete".equals(operationKey) || "save".equals(operationKey) || "saveafteraudit".equals(operationKey)) {
            for (ExtendedDataEntity extendedDataEntity : datas) {
                DynamicObject adjFile = extendedDataEntity.getDataEntity();
                // 状态为E或D的数据需进一步校验
                if (checkStatusSet.contains(adjFile.getString("filestatus"))) {
                    // Entities in any other status pass untouched.
                    this.addMessage(extendedDataEntity, operationKey, isFromCoord);
                }
            }
        }
    }

    private void addMessage(ExtendedDataEntity extendedDataEntity, String operationKey, String isFromCoord) {
        DynamicObject curDyn = extendedDataEntity.getDataEntity();
        String fileStatus = curDyn.getString("filestatus");

        // Deleting an E or D file is always rejected, whatever isFromCoord says.
        if ("delete".equals(operationKey)) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只能删除暂存的数据。", "AdjFileStatusValidator_1", "swc-hcdm-opplugin"));
        } else {

            // 状态为E的数据不允许修改
            if ("E".equals(fileStatus)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只能修改暂存的数据。", "AdjFileStatusValidator_2", "swc-hcdm-opplugin"));
                return;
            }

            // Only status D reaches this point; isFromCoord defaults to "false" when the option is
            // absent, so the exception needs an explicit "true".
            if("true".equals(isFromCoord) && "saveafteraudit".equals(operationKey)) {
                // This changes the entity being validated, so later steps of the operation see
                // status C instead of D.
                curDyn.set("filestatus", "C");
                logger.info("update status to audit, fileId = {}", curDyn.getPkValue());
                return;
            }

            // Any remaining D save is rejected, for example a plain "save", or "saveafteraudit"
            // without isFromCoord.
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只能修改暂存的数据。", "AdjFileStatusValidator_2", "swc-hcdm-opplugin"));
        }
    }
}
