/*
 * Saves synchronized DecAdjRecord rows by running a nested local "save" operation on them during
 * this operation's transaction step. The records are split by whether they carry an adjfile
 * reference, and each group is saved separately, with isUseFile telling the nested save which case
 * it is. The field set passed as userFilledFields combines three fixed keys with the fields an
 * import template marks as both importable and mandatory. Nested outcomes reach this operation's
 * own result through AdjFileAndRecordCommonHelper, while checks before the transaction come from
 * DecAdjRecordSyncSaveValidator.
 */
package kd.swc.hcdm.opplugin.decadjrecord.sync;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadjrecord.AdjFileAndRecordCommonHelper;
import kd.swc.hcdm.opplugin.validator.decadjrecord.sync.DecAdjRecordSyncSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 同步服务--调薪记录服务类
 */
public final class DecAdjRecordSyncNewOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(DecAdjRecordSyncNewOp.class);
    /**
     * Number of the hrdm_importtemp template that getUserFilledFields reads.
     */
    private static final String TPL_NUMBER = "0407004_S";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Calling super first keeps the base field list. The added fields put adjfile, the
        // references, the dates and matchtype on every record handed to the grouping and to the
        // nested save.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("standarditem");
        fieldKeys.add("standarditem.name");
        fieldKeys.add("adjfile");
        fieldKeys.add("adjfilev");
        fieldKeys.add("assignment");
        fieldKeys.add("employee");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("matchtype");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("empposorgrel.number");
        fieldKeys.add("empposorgrel.employee.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        // With no entities there is nothing to validate, so no validator is registered.
        if (SWCArrayUtils.isEmpty(entities)) {
            return;
        }
        args.addValidator(new DecAdjRecordSyncSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Sets.newHashSet gives a mutable set, so the template fields can be added to it. Template
        // entries that repeat a fixed key collapse into it.
        Set<String> userFillFields = Sets.newHashSet("adjfile", "assignment", "empposorgrel");
        userFillFields.addAll(getUserFilledFields());
        // groupingBy creates a key only for values that occur, so a batch where every row has an
        // adjfile has no FALSE entry; getOrDefault turns a missing group into an empty list. For
        // example, 3 rows with a file and 2 without give two saves: first 3 rows with isUseFile
        // true, then 2 rows with false.
        Map<Boolean, List<DynamicObject>> groupMap = Arrays.stream(args.getDataEntities())
            .collect(Collectors.groupingBy(dy -> !SWCObjectUtils.isEmpty(dy.getDynamicObject("adjfile"))));
        List<DynamicObject> hasFileList = groupMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
        if (CollectionUtils.isNotEmpty(hasFileList)) {
            invokeSave(hasFileList, userFillFields, true);
        }
        List<DynamicObject> noFileList = groupMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        if (CollectionUtils.isNotEmpty(noFileList)) {
            invokeSave(noFileList, userFillFields, false);
        }
    }

    /**
     * Runs the save on one group with an option object built fresh for each call, so the two
     * groups never share option values.
     */
    private void invokeSave(List<DynamicObject> records, Set<String> userFillFields, boolean isUseFile) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        logger.info("DecAdjRecordSyncNewOp.invokeHisSave records size: {}, isUseFile: {}", records.size(), isUseFile);
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true"); // 忽略权限校验
        operateOption.setVariableValue("skipCheckDataPermission", "true"); // 忽略主数据验权
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true"); // 忽略员工范围维度校验
        operateOption.setVariableValue("interactionconfirmresult", CommonHcdmBizHelper.getInteractionConfirmResult());
        // 保存时忽略预警
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));

        operateOption.setVariableValue("isUseFile", String.valueOf(isUseFile));
        operateOption.setVariableValue("isFillPersonData", String.valueOf(Boolean.TRUE));
        // The nested save receives everything as strings. Booleans become "true" or "false", and
        // the field set becomes a JSON array, for example ["adjfile","assignment","empposorgrel"]
        // in some order when the template contributes nothing.
        operateOption.setVariableValue("userFilledFields", JSON.toJSONString(userFillFields));
        OperationResult operationResult = null;
        try {
            operationResult = opImpl.localInvokeOperation("save", records.toArray(new DynamicObject[0]), operateOption);
            // 处理结果
            AdjFileAndRecordCommonHelper.handleOperationResult(operationResult, records, this.getOperationResult());
        } catch (Exception e) {
            logger.error("DecAdjRecordSyncNewOp.invokeSave failed", e);
            // The exception is logged and rethrown unchanged, so the whole operation fails. The
            // finally block still runs, and it logs the null case when localInvokeOperation itself
            // threw.
            throw e;
        } finally {
            if (null != operationResult) {
                logger.info("DecAdjRecordSyncNewOp.invokeHisSave operationResult: {}", operationResult);
            } else {
                logger.info("DecAdjRecordSyncNewOp.invokeHisSave operationResult is null");
            }
        }
    }

    private Set<String> getUserFilledFields() {
        // 查询模板
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrdm_importtemp");
        QFilter filter = new QFilter("number", "=", TPL_NUMBER);
        // Only the id and three columns of each tree entry are loaded from the template.
        DynamicObject template = helper.loadOne(
            "id,treeentryentity.entitynumber,treeentryentity.ismustinput,treeentryentity.isimport", new QFilter[] {
                filter});
        // 用户填写条目
        if (SWCObjectUtils.isEmpty(template)) {
            return Sets.newHashSet();
        }
        // An entry counts only when isimport and ismustinput are both true. For example, entries
        // a(true,true), b(true,false) and c(false,true) yield just {a}. A missing template yields
        // an empty set, which leaves only the three fixed fields.
        return template.getDynamicObjectCollection("treeentryentity").stream()
            .filter(ent -> ent.getBoolean("isimport") && ent.getBoolean("ismustinput"))
            .map(ent -> ent.getString("entitynumber")).collect(Collectors.toSet());
    }

}
