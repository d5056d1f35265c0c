/*
 * Prepares records for the pay DecAdjRecord save. Before any validator runs, it can fill person
 * data, then gives rows without an adjustment reason or data source a default value, and finally
 * registers the save validator and the DecAdjRecordEmpPosOrgRelStatusValidator. Person filling
 * goes through the inherited fillPersonInfo of AbstractDecAdjRecordFillPersonInfoOp. The three
 * protected overrides at the end replace base-class hooks: extra parameters in getCommonParam, a
 * fixed field set in getUserFilledFields and a per-row map in getRowInfoMap. Because the defaults
 * are written inside onAddValidators, they are already on the records when the added validators
 * run.
 */
package kd.swc.hcdm.opplugin.decadjrecord.pay;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataTypeEnum;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.opplugin.decadjrecord.AbstractDecAdjRecordFillPersonInfoOp;
import kd.swc.hcdm.opplugin.validator.decadjrecord.DecAdjRecordEmpPosOrgRelStatusValidator;
import kd.swc.hcdm.opplugin.validator.decadjrecord.pay.DecAdjRecordPaySaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DecAdjRecordPaySaveOp extends AbstractDecAdjRecordFillPersonInfoOp implements DecAdjRecordConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only these fields are loaded for the save; salaryadjustrsn and datasource must be among
        // them because the defaulting in onAddValidators reads them on every row.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("salaryadjustrsn");
        fieldKeys.add("datasource");
        fieldKeys.add("employee");
        fieldKeys.add("empposorgrel");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Both flags start as the string "false", which is what they hold when tryGetVariableValue
        // supplies nothing. Person data is filled only for a call that is not an edit and sets
        // isFillPersonData to "true". For example, isEdit absent and isFillPersonData "true"
        // fills; isEdit "true" never fills, whatever isFillPersonData says.
        RefObject<String> isEdit = new RefObject<>(String.valueOf(Boolean.FALSE));
        this.getOption().tryGetVariableValue("isEdit", isEdit);
        RefObject<String> isFillPersonData = new RefObject<>(String.valueOf(Boolean.FALSE));
        this.getOption().tryGetVariableValue("isFillPersonData", isFillPersonData);
        if (!Boolean.parseBoolean(isEdit.getValue()) && Boolean.parseBoolean(isFillPersonData.getValue())){
            this.fillPersonInfo(dataEntities);
        }

        // 默认调薪原因
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_salaryadjustrsn");
        // The default reason RSN_1070_S is loaded once for the whole batch before the loop, so
        // every row that lacks a reason receives the same DynamicObject.
        DynamicObject salaryAdjustRsn = swcDataServiceHelper.loadOne("id,name,number,attributiontype",
            new QFilter[] {new QFilter("id", "=", RSN_1070_S)});
        for (DynamicObject record : dataEntities) {
            Object rsnObj = record.get("salaryadjustrsn");
            if (rsnObj == null) {
                // Both the reference object and salaryadjustrsn_id are set, so the row's object
                // and its id field agree.
                record.set("salaryadjustrsn", salaryAdjustRsn);
                record.set("salaryadjustrsn_id",RSN_1070_S);
            }
            // A null or empty datasource is marked as PAYROLL_DATA_PREPARE; any value already
            // present is kept unchanged.
            if (StringUtils.isEmpty(record.getString("datasource"))) {
                record.set("datasource", DecAdjRecordDataSourceEnum.PAYROLL_DATA_PREPARE.getCode());
            }
        }
        args.addValidator(new DecAdjRecordPaySaveValidator());
        // 组织岗位关系的状态校验
        args.addValidator(new DecAdjRecordEmpPosOrgRelStatusValidator());
    }

    /**
     * The body is empty and does not call super, so nothing runs at this stage of this operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }

    @Override
    protected Map<String, Object> getCommonParam(String opName, Set<String> userFilledFields) {
        // Starts from the base class's parameter map and adds the PARAM_ASSIGN person-property
        // type and the PAY_DEC_ADJ_DATA_TYPE fetch type. Any values the base map already had under
        // these two keys are overwritten.
        Map<String, Object> commonParam = super.getCommonParam(opName, userFilledFields);
        commonParam.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        commonParam.put("_decAdjFetchDataType",FetchDataTypeEnum.PAY_DEC_ADJ_DATA_TYPE.getCode());
        return commonParam;
    }

    @Override
    protected Set<String> getUserFilledFields() {
        // A fixed set of fields treated as user-filled. Unlike the sync operation, which builds
        // this set from an import template, it does not depend on any loaded data.
        return Sets.newHashSet(
                "empposorgrel", "employee", "assignment", 	"position",
                "job", "payrollgroup", "standarditem", "amount",
                "startdate", "enddate", "frequency", "currency",
                "salarygrade", "salaryrank", "company");
    }

    @Override
    protected Map<String, Object> getRowInfoMap(DynamicObject dy, DataEntityPropertyCollection propertys, String opName) {
        // Builds a row snapshot of display names (employee.name, employee.empnumber,
        // standarditem.name, adminorg.name) plus the ids and dates of key fields. Each value is
        // read only when the entity's property collection declares the base property. For example,
        // a row type without adminorg gets no adminorg.name key at all. _operateName is always
        // added, so even a row with none of these properties yields a one-entry map.
        Map<String, Object> temMap = new HashMap<>(16);
        if(propertys.get("employee") != null) {
            temMap.put("employee.name", dy.getString("employee.name"));
            temMap.put("employee.empnumber", dy.getString("employee.empnumber"));
        }
        if(propertys.get("standarditem") != null) {
            temMap.put("standarditem.name", dy.getString("standarditem.name"));
        }
        if(propertys.get("adminorg")!= null) {
            temMap.put("adminorg.name", dy.getString("adminorg.name"));
        }
        if(propertys.get("standarditem")!= null) {
            temMap.put("standarditem", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dy, "standarditem"));
        }
        if(propertys.get("startdate")!= null) {
            temMap.put("startdate", dy.getDate("startdate"));
        }
        if(propertys.get("enddate")!= null) {
            temMap.put("enddate", dy.getDate("enddate"));
        }
        if(propertys.get("employee") != null) {
            temMap.put("employee", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dy, "employee"));
        }
        if(propertys.get("assignment")!= null) {
            temMap.put("assignment", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dy, "assignment"));
        }
        if(propertys.get("empposorgrel")!= null) {
            temMap.put("empposorgrel", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dy, "empposorgrel"));
        }
        temMap.put("_operateName", opName);
        return temMap;
    }

}
