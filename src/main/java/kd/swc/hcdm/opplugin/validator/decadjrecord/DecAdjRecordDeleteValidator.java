/*
 * Rejects deleting decision records that are already soft-deleted. Each record whose isdeleted
 * flag is set gets a message. When the caller passed a JSON map of selected table rows in the
 * selectedRowMapStr option, the message is numbered with a row from that map. Otherwise a plain
 * message without a row number is added.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.login.actions.SerializationUtils;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 定调薪明细删除校验
 *
 */
public class DecAdjRecordDeleteValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        // 数据校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch has nothing to check, so the map parsing below is skipped entirely.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 校验是否已软删除，被删除的数据不允许执行删除操作
        checkRecordHasDeleted(dataEntities);
    }

    /**
     * 校验是否已软删除，被删除的数据不允许执行删除操作
     *
     * @param dataEntities 单据数据包
     */
    private void checkRecordHasDeleted(ExtendedDataEntity[] dataEntities) {
        String errorMsg = ResManager.loadKDString("第{0}行：已删除的数据不允许删除操作。", "DecAdjRecordDeleteValidator_0",
            "swc-hcdm-opplugin", new Object[0]);
        String deletedErrorMsg = ResManager.loadKDString("已删除的数据不允许删除操作。", "DecAdjRecordPayDeleteValidator_1",
            "swc-hcdm-opplugin", new Object[0]);
        // Stays empty when the option is absent or blank, which later selects the unnumbered
        // message.
        Map<String, Integer> selectedRowMap = new HashMap<>(16);
        String selectedRowMapStr = this.getOption().getVariableValue("selectedRowMapStr", null);
        if (SWCStringUtils.isNotEmpty(selectedRowMapStr)) {
            // 获取表格选中行
            selectedRowMap = SerializationUtils.fromJsonString(selectedRowMapStr, Map.class);
        }
        // The 1-based position in the batch. It advances for every record, deleted or not, so it
        // stays aligned with batch order. It is only the fallback row number: a third record whose
        // id is missing from the map is reported as row 3.
        int rowIndex = 1;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            // 单据已删除，则不允许执行删除操作
            if (record.getBoolean("isdeleted")) {
                // An empty map selects the plain message through addMessage; a non-empty map
                // selects the numbered one through addErrorMessage.
                if (selectedRowMap.isEmpty()) {
                    this.addMessage(dataEntity, deletedErrorMsg);
                } else {
                    int rowNum = selectedRowMap.getOrDefault(record.getString("id"), rowIndex);
                    this.addErrorMessage(dataEntity, MessageFormat.format(errorMsg, rowNum));
                }
            }
            rowIndex++;
        }
    }
}
