/*
 * Pushes candidate salary-setting activities into salary-setting applications and reports the
 * outcome per activity. CandidateActValidator checks the records first. Before the operation
 * transaction, each activity's onboarding-info id is mapped to its activity id and number, and the
 * push service is called. Activity statuses are updated from the returned result, and both the
 * activity and its activity base are saved in one transaction. The maps and the result are
 * serialized into operation option variables, because onReturnOperation runs later as a separate
 * callback and rebuilds the success ids, bill count and error messages from them.
 */
package kd.swc.hcdm.opplugin.activity;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hcdm.business.domain.activity.candsetsal.CandSetSalActHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.OnBrdInfoPushToCandSetSalApplService;
import kd.swc.hcdm.opplugin.validator.activity.CandidateActValidator;

/**
 * 候选人定薪活动-下推操作插件类
 *
 */
public final class CreateApplOp extends AbstractOperationServicePlugIn {

    /**
     * Shared by both failure paths, which log the cause before rethrowing it as a business
     * exception.
     */
    private static final Log LOGGER = LogFactory.getLog(CreateApplOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("onbrdinfoid");
        fieldKeys.add("activitybase.activitystatus");
        fieldKeys.add("candsetsalapplid");
        fieldKeys.add("candsetsalapplnum");
        fieldKeys.add("iscandsetsal");
        fieldKeys.add("activitybase.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CandidateActValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Keyed by onbrdinfoid, and on duplicate keys the later entity wins: onbrdinfoid 5 on
        // activities 10 and 11 gives 5→11. The push service receives this map, and
        // onReturnOperation uses it to turn successful onboarding ids back into activity ids.
        Map<Long, Long> onBrdInfoIdToActIdMap = Arrays.stream(dataEntities).collect
                (Collectors.toMap(dy -> dy.getLong("onbrdinfoid"), 
                    dy -> dy.getLong("id"), (oldValue, newValue) -> newValue));
        getOption().setVariableValue("onBrdInfoIdToActIdMap", SerializationUtils.serializeToBase64(onBrdInfoIdToActIdMap));

        //候选人定薪活动编号Map
        Map<Long, String> onBrdInfoIdToActNumMap = Arrays.stream(dataEntities).collect
                (Collectors.toMap(dy -> dy.getLong("onbrdinfoid"), 
                    dy -> dy.getString("activitybase.number"), (oldValue, newValue) -> newValue));
        getOption().setVariableValue("onBrdInfoIdToActNumMap", SerializationUtils.serializeToBase64(onBrdInfoIdToActNumMap));

        List<Map<String, Object>> result = null;
        try {
            // Each result map carries the "success", "onbrdinfoid" and "message" keys that
            // onReturnOperation reads.
            result = OnBrdInfoPushToCandSetSalApplService.pushToCandSetSalAppl(onBrdInfoIdToActIdMap);
            //缓存结果集
            getOption().setVariableValue("result", SerializationUtils.serializeToBase64(result));

            // Changes the in-memory entities and their activity bases from the push result, which
            // the saves below then persist.
            CandSetSalActHelper.updateActStatus(Lists.newArrayList(dataEntities), result);

            //保存活动信息
            HRBaseServiceHelper candSetSalActHelper = new HRBaseServiceHelper("hcdm_candsetsalact");
            HRBaseServiceHelper activityBaseHelper = new HRBaseServiceHelper("hcdm_activitybase");
            // Both saves share this transaction handle; any failure marks it for rollback so
            // neither save persists, and the finally block always closes it.
            TXHandle required = TX.required();
            try {
                // The activity base objects are taken from the same entities, in the same order,
                // so each base is saved alongside its activity.
                DynamicObject[] actBaseDys = Arrays.stream(dataEntities).map(dy -> dy.getDynamicObject
                        ("activitybase")).toArray(DynamicObject[]::new);
                candSetSalActHelper.save(dataEntities);
                activityBaseHelper.save(actBaseDys);
            } catch (Exception exception) {
                LOGGER.error("save CANDSETSALACT and ACTIVITYBASE throw exception is", exception);
                required.markRollback();
                // This exception is caught by the outer catch as well, so one save failure is
                // logged twice and wrapped a second time with the same message.
                throw new KDBizException(exception, new ErrorCode("", ResManager.loadKDString("候选人定薪活动下推失败。", "CreateApplOp_1", "swc-hcdm-opplugin", new Object[0])), new Object[0]);
            } finally {
                required.close();
            }
        } catch (Exception ex) {
            LOGGER.error("CreateApplOp beforeExecuteOperationTransaction throw exception is", ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("候选人定薪活动下推失败。", "CreateApplOp_1", "swc-hcdm-opplugin", new Object[0])), new Object[0]);
        }
    }

    @Override
    public void onReturnOperation(final ReturnOperationArgs args) {

        // The "" default makes an unset result end the callback without changing the operation
        // result.
        String resultStr = getOption().getVariableValue("result", "");
        if (Strings.isNullOrEmpty(resultStr)) {
            return;
        }
        List<Map<String, Object>> result = (List) SerializationUtils.deSerializeFromBase64(resultStr);
        String onBrdInfoIdToActIdMapStr = getOption().getVariableValue("onBrdInfoIdToActIdMap");
        Map<Long, Long> onBrdInfoIdToActIdMap = (Map) SerializationUtils.deSerializeFromBase64(onBrdInfoIdToActIdMapStr);

        //从option里面拿到候选人定薪活动编号Map并反序列化
        String onBrdInfoIdToActNumMapStr = getOption().getVariableValue("onBrdInfoIdToActNumMap");
        Map<Long, String> onBrdInfoIdToActNumMap = (Map) SerializationUtils.deSerializeFromBase64(onBrdInfoIdToActNumMapStr);

        OperationResult operationResult = args.getOperationResult();
        // The operation starts out failed and becomes successful as soon as one pushed record
        // succeeded.
        operationResult.setSuccess(false);

        //成功生成的单据主键集
        List<Object> successPKIds = Lists.newArrayListWithExpectedSize(result.size());
        for (Map<String, Object> map : result) {
            Boolean success = (Boolean) map.get("success");
            if (success) {
                operationResult.setSuccess(true);
                Long onBrdInfoId = (Long) map.get("onbrdinfoid");
                // Success ids are activity ids, recovered from the onboarding id through the map
                // that was serialized before the transaction.
                successPKIds.add(onBrdInfoIdToActIdMap.get(onBrdInfoId));
            }
        }
        //校验的存在错误的信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        Set<Object> errorPkValues = allErrorOrValidateInfo.stream().map(IOperateInfo:: getPkValue).collect(Collectors.toSet());
        // Counts pushed records plus distinct records with validation errors: 3 results and errors
        // on 2 records give a count of 5.
        operationResult.setBillCount(result.size() + errorPkValues.size());
        operationResult.setSuccessPkIds(successPKIds);
        operationResult.setShowMessage(true);

        if (!CollectionUtils.isEmpty(result)) {
            for (Map<String, Object> map : result) {
                Boolean mapSuccess = (Boolean) map.get("success");
                if (!mapSuccess) {
                    Long onBrdInfoId = (Long) map.get("onbrdinfoid");
                    String actNum = onBrdInfoIdToActNumMap.get(onBrdInfoId);
                    // Produces text such as "<activity number>：<service message>。", added as a
                    // fatal error for each failed record.
                    String errMsg = ResManager.loadKDString("{0}：{1}。", "CreateApplOp_0", "swc-hcdm-opplugin", actNum, map.get("message"));
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(errMsg);
                    operateErrorInfo.setErrorLevel("FatalError");
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            }
        }
    }

}
