/*
 * Static helpers shared by adjustment file and adjustment record operations. They merge a nested
 * operation's errors and successes into the caller's result, build fatal error entries, join
 * business keys from property values, and turn matched values into stored field values. None of
 * them keeps state between calls.
 */
package kd.swc.hcdm.business.domain.decadjrecord;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;

/**
 * 定调薪档案与定调薪记录的公共方法
 */
public class AdjFileAndRecordCommonHelper {

    private static final String FATAL_ERROR = "FatalError";

    /**
     * 将内部操作的错误信息和成功的数据合并到当前操作结果中
     */
    public static void handleOperationResult(OperationResult result, List<DynamicObject> dataEntities,
            OperationResult ownResult) {
        // A null nested result adds nothing, and ownResult is left as it was.
        if (result == null) {
            return;
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            ownResult.addErrorInfo(new OperateErrorInfo(info.getPkValue(), info.getMessage(), info.getErrorLevel()));
        }
        // A pk is added only when it belongs to one of dataEntities, the nested result lists it as
        // successful, and ownSuccessPkIds does not hold it yet, so repeated merges add no
        // duplicates.
        List<Object> ownSuccessPkIds = ownResult.getSuccessPkIds();
        for (DynamicObject dataEntity : dataEntities) {
            Object pk = dataEntity.getPkValue();
            if (pk != null && result.getSuccessPkIds().contains(pk) && !ownSuccessPkIds.contains(pk)) {
                ownSuccessPkIds.add(pk);
            }
        }
    }

    public static OperateErrorInfo buildErrMessage(DynamicObject dataEntity, String message) {
        return new OperateErrorInfo(dataEntity.getPkValue(), message, FATAL_ERROR);
    }

    /**
     * 按属性路径的取值以下划线拼接业务键
     */
    public static String getBizKey(DynamicObject dataEntity, String[] propertyPaths) {
        // Values are joined in the order of propertyPaths; for two paths whose values are 1 and 2,
        // the key is "1_2".
        StringJoiner key = new StringJoiner("_");
        for (String propertyPath : propertyPaths) {
            key.add(dataEntity.getString(propertyPath));
        }
        return key.toString();
    }

    /**
     * 匹配到的值转为字段的存储值：基础资料存 id，其余按原值
     */
    public static Object convertValue(DynamicObject dataEntity, IDataEntityProperty property, Object value) {
        // A basedata value given as an id, such as "1001" or 1001L, becomes Long 1001, while a
        // DynamicObject is returned unchanged; a non-numeric string throws NumberFormatException.
        if (property instanceof BasedataProp && !(value instanceof DynamicObject)) {
            return Long.valueOf(value.toString());
        }
        return value;
    }
}
