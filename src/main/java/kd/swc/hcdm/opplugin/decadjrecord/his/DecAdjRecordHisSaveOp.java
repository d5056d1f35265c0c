/*
 * Save plugin for historical salary records, built on the person-info filling base class. Before
 * validation it defaults an empty datasource to INIT and a null end date to the maximum date. It
 * then picks a file-based or a non-file validator from the isUseFile option and always adds the
 * position-relation status validator. When the save is not an edit and isFillPersonData is set,
 * fillPersonInfo fills person data through the overridden hooks: match key, common parameters,
 * user-filled fields and per-row maps. Just before the transaction, an empty match type becomes
 * "2".
 */
package kd.swc.hcdm.opplugin.decadjrecord.his;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataTypeEnum;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.opplugin.decadjrecord.AbstractDecAdjRecordFillPersonInfoOp;
import kd.swc.hcdm.opplugin.validator.decadjrecord.DecAdjRecordEmpPosOrgRelStatusValidator;
import kd.swc.hcdm.opplugin.validator.decadjrecord.his.DecAdjRecordHisNonFileSaveValidator;
import kd.swc.hcdm.opplugin.validator.decadjrecord.his.DecAdjRecordHisUseFileSaveValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 历史定调薪记录保存操作插件
 */
public class DecAdjRecordHisSaveOp extends AbstractDecAdjRecordFillPersonInfoOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The base class keys are added first; the keys below extend that list.
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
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
        // These defaults are written into the entities here, before the validators registered
        // below run. Validation therefore sees an INIT datasource and a non-null end date instead
        // of empty values.
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        for (DynamicObject entity : entities) {
            if (SWCStringUtils.isEmpty(entity.getString("datasource"))) {
                entity.set("datasource", DecAdjRecordDataSourceEnum.INIT.getCode());
            }
            Date bsled = entity.getDate("enddate");
            if (bsled == null) {
                entity.set("enddate", maxBsled);
            }
        }

        // The default is "true", so a missing isUseFile option selects the file-based validator.
        // Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "yes"
        // selects the non-file validator.
        RefObject<String> refObject = new RefObject<>(String.valueOf(Boolean.TRUE));
        this.getOption().tryGetVariableValue("isUseFile", refObject);
        if (Boolean.parseBoolean(refObject.getValue())) {
            args.addValidator(new DecAdjRecordHisUseFileSaveValidator());
        } else {
            args.addValidator(new DecAdjRecordHisNonFileSaveValidator());
        }
        // The status validator is added in both branches.
        args.addValidator(new DecAdjRecordEmpPosOrgRelStatusValidator());
        // Both flags default to "false", so person data is filled only when isFillPersonData is
        // explicitly true and isEdit is not true.
        RefObject<String> isEdit = new RefObject<>(String.valueOf(Boolean.FALSE));
        this.getOption().tryGetVariableValue("isEdit", isEdit);
        RefObject<String> isFillPersonData = new RefObject<>(String.valueOf(Boolean.FALSE));
        this.getOption().tryGetVariableValue("isFillPersonData", isFillPersonData);
        //非编辑状态，并且需要填充人员数据
        if (!Boolean.parseBoolean(isEdit.getValue()) && Boolean.parseBoolean(isFillPersonData.getValue())) {
            // 构造填充信息的值
            fillPersonInfo(entities);
        }
    }

    /**
     * 原始子界面生成匹配键(有匹配键的模板)
     *
     * @param dataEntity 数据包实体
     * @return 匹配建信息
     */
    @Override
    protected String genMatchKey(DynamicObject dataEntity) {
        // The key joins employee, adjustment file and standard item ids with the start date
        // formatted as yyyy-MM-dd, separated by "#". Example: ids 10, 20 and 30 give "10#20#30#"
        // followed by the formatted start date.
        Long employeeId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "employee");
        Long adjFileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfile");
        Long standardItemId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "standarditem");
        Date startDate = dataEntity.getDate("startdate");
        return String.join("#",
                String.valueOf(employeeId), String.valueOf(adjFileId), String.valueOf(standardItemId),SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
    }

    /**
     * 设置通用需要传参数的信息
     *
     * @param opName 操作名
     * @param userFilledFields 用户填写过的字段
     * @return 通用参数
     */
    @Override
    protected Map<String, Object> getCommonParam(String opName, Set<String> userFilledFields) {
        // Both keys are written after the base map is built, so they replace any values the base
        // class put under the same names.
        Map<String, Object> commonParam = super.getCommonParam(opName, userFilledFields);
        commonParam.put(
                "_personPropParamType",
                FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        commonParam.put(
                "_decAdjFetchDataType",
                FetchDataTypeEnum.HIS_DEC_ADJ_DATA_TYPE.getCode());
        return commonParam;
    }

    /**
     * 获取网页上填写过的字段
     *
     * @return userFilledFields key时字段标识
     */
    @Override
    protected Set<String> getUserFilledFields() {
        OperateOption option = this.getOption();
        // The option holds a JSON array of field keys. For example, ["startdate","enddate"] gives
        // the set {startdate, enddate}. A missing or empty option returns an immutable empty set,
        // which callers must not add to.
        String userFilledFieldsStr = option.getVariableValue("userFilledFields", "");
        if (SWCStringUtils.isEmpty(userFilledFieldsStr)) {
            return Collections.emptySet();
        }
        List<String> userFieldList = JSON.parseArray(userFilledFieldsStr, String.class);
        return new HashSet<>(userFieldList);
    }

    /**
     * 历史定调薪记录填充人员信息
     *
     * @param dataEntity     entity 数据包实体
     * @param dataEntityProp 数据包属性集合
     * @param opName         opName 操作名
     * @return 行信息
     */
    @Override
    protected Map<String, Object> getRowInfoMap(DynamicObject dataEntity, DataEntityPropertyCollection dataEntityProp,
                                                String opName) {

        Map<String, Object> temMap = new HashMap<>(16);
        Long adjFileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfile");
        temMap.put("adjfile", adjFileId);
        // A non-zero adjustment file id makes the person lookup use the file (PARAM_ADJFILE). A
        // zero id falls back to the assignment (PARAM_ASSIGN). For example, id 20 selects
        // PARAM_ADJFILE and id 0 selects PARAM_ASSIGN.
        if (adjFileId != 0) {
            temMap.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ADJFILE.getCode());
        } else {
            temMap.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        }
        // Each value is copied only when the entity's property collection defines that field. For
        // example, an entity without adminorg simply leaves out the adminorg.name key instead of
        // failing.
        if (dataEntityProp.get("employee") != null) {
            temMap.put("employee.name",
                    dataEntity.getString("employee.name"));
            temMap.put("employee.empnumber", dataEntity.getString("employee.empnumber"));
        }
        if (dataEntityProp.get("standarditem") != null) {
            temMap.put("standarditem" + ".name", dataEntity.getString("standarditem" + ".name"));
        }
        if (dataEntityProp.get("adminorg") != null) {
            temMap.put("adminorg" + ".name", dataEntity.getString("adminorg" + ".name"));
        }
        if (dataEntityProp.get("standarditem") != null) {
            temMap.put("standarditem",
                    CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "standarditem"));
        }
        if (dataEntityProp.get("startdate") != null) {
            temMap.put("startdate", dataEntity.getDate("startdate"));
        }
        if (dataEntityProp.get("enddate") != null) {
            temMap.put("enddate", dataEntity.getDate("enddate"));
        }
        if (dataEntityProp.get("employee") != null) {
            temMap.put("employee",
                    CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "employee"));
        }
        if (dataEntityProp.get("assignment") != null) {
            temMap.put("assignment",
                    CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "assignment"));
        }
        if (dataEntityProp.get("empposorgrel") != null) {
            temMap.put("empposorgrel",
                    CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "empposorgrel"));
        }
        // The operation name goes into every row map, next to the row's field values.
        temMap.put("_operateName", opName);
        return temMap;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        // A null or empty array ends the step after the base class has run.
        if (entities == null || entities.length == 0) {
            return;
        }
        for (DynamicObject entity : entities) {
            String matchType = entity.getString("matchtype");
            // Only an empty match type is set to "2". Values that are already filled are kept.
            if (SWCStringUtils.isEmpty(matchType)) {
                entity.set("matchtype", "2");
            }
        }
    }

}
