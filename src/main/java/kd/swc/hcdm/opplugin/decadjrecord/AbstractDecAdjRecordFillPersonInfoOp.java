/*
 * Fills person-related fields on record rows by querying person data and writing it back onto each
 * row. fillPersonInfo keys every row by assignment, standard item and start date, lets a subclass
 * turn each row into a parameter map, and asks PersonAdjHelper for person data per key. Entries
 * without an adjustment file are then patched with organisation, company, position and job from
 * their employee position-org relation. The results are written onto the rows by property type,
 * and fields the user filled keep their non-null values.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataTypeEnum;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

import org.apache.commons.collections4.MapUtils;

/**
 * Subclasses supply getUserFilledFields and getRowInfoMap. The same genMatchKey must be used when
 * building the query and when writing back, or rows find no data.
 */
public abstract class AbstractDecAdjRecordFillPersonInfoOp extends SWCCoreBaseBillOp implements DecAdjRecordConstants {

    /**
     * Fields whose existing non-null value is kept on write-back. The set is also passed to the
     * query through the common parameters.
     */
    protected abstract Set<String> getUserFilledFields();

    protected void fillPersonInfo(DynamicObject[] dynamicObjects) {

        // Later steps read dynamicObjects[0] for the property collection, so empty input must stop
        // here.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // The localized operation name is handed to both getRowInfoMap and the common parameters.
        String opName = ResManager.loadKDString("保存", "DecAdjRecordPaySaveOp_0", "swc-hcdm-opplugin", new Object[0]);

        // 行数据标识->行数据
        Map<String, DynamicObject> rowDataMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(this::genMatchKey, dataEntity -> dataEntity,
                        (oldValue, newValue) -> newValue, () -> new HashMap<>(16)));
        // The first row's properties are used for all rows, which assumes every row has the same
        // type.
        DataEntityPropertyCollection dataEntityProp = dynamicObjects[0].getDynamicObjectType().getProperties();

        // 汇总所有行信息，作为入参之一查询人员信息
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        // Rows sharing a match key collapsed to the last one, so each key is queried once. The
        // write-back loops over the original array, so every row with that key still receives the
        // same data.
        rowDataMap.forEach((key, dataEntity) -> {
            Map<String, Object> temMap = getRowInfoMap(dataEntity, dataEntityProp, opName);
            matchParam.put(key, temMap);
        });

        // Fetched once so the query parameters and the write-back skip the same fields.
        Set<String> userFilledFields = getUserFilledFields();

        // 查询人员信息
        Map<String, Object> commonParams = getCommonParam(opName, userFilledFields);
        // The returned map is keyed by the same match keys, and its inner maps are changed in
        // place by the next step.
        Map<String, Map<String, Object>> personDataMap = PersonAdjHelper.queryPersonData(matchParam, commonParams);

        // 无定调薪档案时，按任职经历补充行政组织、公司、岗位、职位
        queryPersonDataWhenNoAdjFile(personDataMap, commonParams);

        // 人员信息填充回单据
        fillDataToDynamicObject(dynamicObjects, personDataMap, userFilledFields);
    }

    /**
     * The parameter is the person data map. Only entries whose adjfile is null or 0 and whose
     * empposorgrel is non-zero are patched, and their four organisation keys are overwritten.
     */
    private void queryPersonDataWhenNoAdjFile(Map<String, Map<String, Object>> personDataMap,
        Map<String, Object> commonParams) {
        Map<String, Long> matchKeyEmpPosMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> personDataEntry : personDataMap.entrySet()) {
            Map<String, Object> dataMap = personDataEntry.getValue();
            Long adjFileBoId = MapUtils.getLong(dataMap, "adjfile");
            Long empPosOrgRelId = MapUtils.getLong(dataMap, "empposorgrel");
            // For example, adjfile 0 with empposorgrel 123 is collected, while adjfile 5 is
            // skipped whatever its relation id.
            if (adjFileBoId != null && adjFileBoId != 0) {
                continue;
            }
            if (empPosOrgRelId == null || empPosOrgRelId == 0) {
                continue;
            }

            matchKeyEmpPosMap.put(personDataEntry.getKey(), empPosOrgRelId);
        }

        if (!matchKeyEmpPosMap.isEmpty()) {

            SWCDataServiceHelper empPosOrgRelHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
            // One IN query covers all collected relation ids instead of one query per row.
            QFilter filter = new QFilter("id", "in", matchKeyEmpPosMap.values());
            DynamicObject[] empPosOrgRelDys = empPosOrgRelHelper.queryOriginalArray(
                "id, adminorg, position, job, company",
                filter.toArray()
            );
            // Relation ids the query does not return find nothing in this map, so those entries
            // stay unchanged below.
            Map<Long, DynamicObject> empPosOrgRelDyMap = Arrays.stream(empPosOrgRelDys)
                .collect(Collectors.toMap(empPosOrgRelDy -> empPosOrgRelDy.getLong("id"),
                    empPosOrgRelDy -> empPosOrgRelDy,
                    (oldValue, newValue) -> newValue, () -> new HashMap<>(16)));

            for (Map.Entry<String, Map<String, Object>> personDataEntry : personDataMap.entrySet()) {
                Long empPosOrgRelId = matchKeyEmpPosMap.get(personDataEntry.getKey());
                if (empPosOrgRelId == null) {
                    continue;
                }
                DynamicObject empPosOrgRelDy = empPosOrgRelDyMap.get(empPosOrgRelId);
                if (empPosOrgRelDy == null) {
                    continue;
                }
                Map<String, Object> dataMap = personDataEntry.getValue();
                // These values are written as Long, which the BasedataProp branch of the
                // write-back takes directly.
                dataMap.put("adminorg", empPosOrgRelDy.getLong("adminorg"));
                dataMap.put("company", empPosOrgRelDy.getLong("company"));
                dataMap.put("position", empPosOrgRelDy.getLong("position"));
                dataMap.put("job", empPosOrgRelDy.getLong("job"));
            }

        }
    }

    /**
     * Rows whose key has no data are left untouched, and keys without a matching property on the
     * row type are ignored.
     */
    private void fillDataToDynamicObject(DynamicObject[] dynamicObjects,
        Map<String, Map<String, Object>> personDataMap, Set<String> userFilledFields) {
        DataEntityPropertyCollection dataEntityProp = dynamicObjects[0].getDynamicObjectType().getProperties();
        for (DynamicObject dataEntity : dynamicObjects) {
            String matchKey = genMatchKey(dataEntity);
            Map<String, Object> personInfoMap = personDataMap.get(matchKey);
            if (personInfoMap == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : personInfoMap.entrySet()) {
                String fieldKey = entry.getKey();
                DynamicProperty property = (DynamicProperty) dataEntityProp.get(fieldKey);
                if (property == null) {
                    continue;
                }
                // A user-filled field is skipped only when it already holds a value. A null there
                // is still filled from the query.
                if (userFilledFields.contains(fieldKey) && null != dataEntity.get(fieldKey)) {
                    continue;
                }
                Object valObj = personInfoMap.get(fieldKey);

                // A String, Long or Integer id is converted to Long, so "1001" becomes 1001L. Both
                // the reference object and the fieldKey_id companion are set. A value of any other
                // type leaves the field as it was.
                if (property instanceof BasedataProp) {
                    // 单基础资料字段
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    if (valObj instanceof String) {
                        Long id = Long.valueOf((String) valObj);
                        dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, id));
                        dataEntity.set(fieldKey + "_id", id);
                    } else if (valObj instanceof Long) {
                        dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, (Long) valObj));
                        dataEntity.set(fieldKey + "_id", valObj);
                    } else if (valObj instanceof Integer) {
                        Long id = Long.valueOf(String.valueOf(valObj));
                        dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, id));
                        dataEntity.set(fieldKey + "_id", id);
                    }
                } else if (property instanceof MulBasedataProp) {
                    // 多基础资料字段
                    if (valObj == null) {
                        dataEntity.set(fieldKey, null);
                        continue;
                    }
                    List<Long> mulBaseDataEditIds = (List<Long>) valObj;
                    String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                    DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(fieldKey);
                    // The queried values replace the field's earlier ones.
                    dyColl.clear();
                    DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
                    for (Long mulBaseDataEditId : mulBaseDataEditIds) {
                        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
                        // An id of 0 or null gives a null fbasedataid for that entry.
                        DynamicObject baseDataDy = getDynamicObjectById(baseEntityId, mulBaseDataEditId);
                        mulBasedataDy.set("fbasedataid", baseDataDy);
                        dyColl.add(mulBasedataDy);
                    }
                    dataEntity.set(fieldKey, dyColl);
                } else if (property instanceof ComboProp) {
                    // 列表多选字段&列表单选字段
                    dataEntity.set(fieldKey, valObj);
                } else {
                    // 其他字段
                    dataEntity.set(fieldKey, valObj);
                }
            }
        }
    }

    protected abstract Map<String, Object> getRowInfoMap(DynamicObject dataEntity,
        DataEntityPropertyCollection dataEntityProp, String opName);

    /**
     * Builds an object that carries only the primary key. Nothing is loaded from the database
     * here.
     */
    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);

        // id 为空或为 0 时返回 null
        return id != null && id != 0 ? new DynamicObject(dataEntityType, id) : null;
    }

    /**
     * The key joins the assignment id, the standard item id and the start date as yyyy-MM-dd with
     * "#", giving "10#20#" followed by the date. A missing id becomes the text "null".
     */
    protected String genMatchKey(DynamicObject dataEntity) {
        Long assignmentId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "assignment");
        Long standardItemId = CommonHcdmBizHelper
                .tryGetIdFromDynamicObject(dataEntity, "standarditem");
        Date startDate = dataEntity.getDate("startdate");
        String format = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
        return String.join("#", String.valueOf(assignmentId), String.valueOf(standardItemId), format);
    }

    /**
     * A fresh map is built on every call. The exchange table and rate date stay null, permission
     * validation is skipped, and the enum codes select the attribution and fetch types the helper
     * uses. A null user field set is replaced by an empty one.
     */
    protected Map<String, Object> getCommonParam(String opName, Set<String> userFilledFields) {
        Map<String, Object> commonParam = new HashMap<>(16);
        commonParam.put("baseEntityId", "hcdm_decadjrecord"); // 单据标识
        commonParam.put("userFilledFields", userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        commonParam.put("excTableId", null);
        commonParam.put("rateDate", null);
        commonParam.put("opName", opName);
        commonParam.put("excTableName", null);
        commonParam.put("isIgnorePermValidate", true);
        commonParam.put("attributionType", AdjAttributionTypeEnum.ADJATTRTYPE.getCode());
        commonParam.put("_personPropParamType",
            FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        commonParam.put("_decAdjFetchDataType", FetchDataTypeEnum.DECADJ_FETCHDATA_TYPE.getCode());
        return commonParam;
    }

}
