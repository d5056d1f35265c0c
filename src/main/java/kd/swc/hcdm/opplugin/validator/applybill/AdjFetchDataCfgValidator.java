/*
 * Checks a fetch-data configuration before it is saved or enabled. On save it requires a non-empty
 * field-mapping entry and a filter-condition entry with a person-type row. On both save and enable
 * it rejects a bill whose mapped person property is already used by another enabled configuration
 * that shares one of its fetch data types. The stored configurations are loaded once per run and
 * grouped by fetch data type, then each bill's own types are looked up in that grouping.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondValueTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class AdjFetchDataCfgValidator extends SWCDataBaseValidator  {

	private static final Log logger = LogFactory.getLog(AdjFetchDataCfgValidator.class);
	/**
	 * 分录必录字段校验
	 */
	@Override
    public void validate(){

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if(dataEntities == null || dataEntities.length < 1){
            return;
        }

		// Runs only when at least one entity is present, so the helpers below may assume a
		// non-empty array.
		validateCurrentCfg();

    }

	private void validateCurrentCfg() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = getOperateKey();
        // On save, both entry checks run before the duplicate check, and all their errors are
        // collected together. On enable, only the duplicate check runs. Any other operation key
        // adds no errors.
        if ("save".equals(operateKey)) {
            this.validateFetchFieldEntry(dataEntities);
            this.validateFilterConditionEntry(dataEntities);
            this.personPropValidate();
        }
        if ("enable".equals(operateKey)) {
            this.personPropValidate();
        }
    }

	/*
	 *	过滤条件中人员屬性只能单参数
	 * */
    private void validateFilterConditionEntry(ExtendedDataEntity[] dataEntities) {
        String emptyMsg = ResManager.loadKDString( " “过滤条件” 分录不能为空。", "AdjFetchDataCfgValidator_2", "swc-hcdm-opplugin");
        String personConditionMsg = ResManager.loadKDString( " “过滤条件” 分录中 人员参数必须设置为有且仅有一个，请重新设置。", "AdjFetchDataCfgValidator_3", "swc-hcdm-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cfgObj = dataEntity.getDataEntity();

            // “过滤条件” 分录信息
            DynamicObjectCollection filterEntry = cfgObj.getDynamicObjectCollection("filterentry");
            if (ObjectUtils.isEmpty(filterEntry)) {
                this.addFatalErrorMessage(dataEntity, emptyMsg);
                continue;
            }

            // Every row of the person value type is added, so the size is the number of person rows.
            List<String> personValueTypes = new ArrayList<>(2);
            for (DynamicObject filterObj : filterEntry) {
                String valueType = filterObj.getString("valuetype");
                // 是人员参数
                if (FetchDataCondValueTypeEnum.TYPE_PERSON.getCode().equals(valueType)) {
                    personValueTypes.add(valueType);
                }
            }
            // An error is raised when no filter row, or more than one, has the person value type.
            if (personValueTypes.size() != 1) {
                this.addFatalErrorMessage(dataEntity, personConditionMsg);
            }
        }
    }



    private void validateFetchFieldEntry(ExtendedDataEntity[] dataEntities) {
        String fieldNullMsg = ResManager.loadKDString( " “取数字段映射分录” 不能为空。", "AdjFetchDataCfgValidator_0", "swc-hcdm-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cfgObj = dataEntity.getDataEntity();

            //  “取数字段映射分录” 分录信息
            DynamicObjectCollection fetchEntry = cfgObj.getDynamicObjectCollection("fetchfieldentry");
            // A null or empty mapping entry adds an error but does not stop the loop, so every
            // bill is checked.
            if (ObjectUtils.isEmpty(fetchEntry)) {
                this.addFatalErrorMessage(dataEntity, fieldNullMsg);
            }
        }
    }

    /*
     *	同类型，同属性不能存在
     * */
    private void personPropValidate() {

        String errorMsg = ResManager.loadKDString(
                "编码【{0}】与编码【{1}】在【取数字段映射】中存在相同的赋值属性，请调整。",
                "AdjFetchDataCfgValidator_4", "swc-hcdm-opplugin", new Object[0]);

        // The grouping holds enabled configurations read from the database, which can include the
        // stored copy of the bill being validated. The id comparison further down skips that copy.
        Map<String, List<DynamicObject>> dataTypeToCfgMap = getFetchDataFromDB();
        if (MapUtils.isEmpty(dataTypeToCfgMap)) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject cfgObj = extendedDataEntity.getDataEntity();

            Long curId = cfgObj.getLong("id");
            // Holds the person property ids from the bill's in-memory mapping rows, with
            // duplicates collapsed.
            Set<Long> curPersonPropIds = cfgObj.getDynamicObjectCollection("fetchfieldentry")
                    .stream()
                    .map(obj -> obj.getLong("personprop.id"))
                    .collect(Collectors.toSet());
            String fetchDataType = cfgObj.getString("fetchdatatype");
            logger.info("fetchDataType is:{}", fetchDataType);
            // 取数类型包含6或7时不校验
            if ((SWCStringUtils.isEmpty(fetchDataType)) || fetchDataType.contains("6") || fetchDataType.contains("7")) {
                continue;
            }
            // For example, "1,2" compares the bill against the configurations grouped under "1"
            // and under "2".
            String[] split = fetchDataType.trim().split(",");
            typeLoop:
            for (String type : split) {

                if (SWCStringUtils.isEmpty(type)) {
                    continue;
                }
                List<DynamicObject> sameTypeCfgs = dataTypeToCfgMap.get(type);
                if(CollectionUtils.isEmpty(sameTypeCfgs)){
                    continue;
                }
                for (DynamicObject storedCfg : sameTypeCfgs) {
                    String storedFetchDataType = storedCfg.getString("fetchdatatype");
                    // Stored configurations whose type string contains 6 or 7 are likewise never
                    // compared.
                    if(!SWCStringUtils.isEmpty(storedFetchDataType) && (storedFetchDataType.contains("6") || storedFetchDataType.contains("7"))){
                        continue;
                    }
                    // Skips the bill's own stored record and any stored row whose person property
                    // is not among the current bill's properties.
                    if (storedCfg.getLong("id") == curId || !curPersonPropIds.contains(storedCfg.getLong("fetchfieldentry.personprop.id"))) {
                        continue;
                    }
                    this.addFatalErrorMessage(extendedDataEntity,
                            MessageFormat.format(errorMsg, cfgObj.getString("number"), storedCfg.getString("number")));
                    // Leaves both loops, so each bill gets at most one duplicate message, naming
                    // the first clash found.
                    break typeLoop;
                }
            }
        }
    }


    private Map<String, List<DynamicObject>> getFetchDataFromDB() {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjfetchcfg");

        String selField = "id,number,fetchdatatype,fetchfieldentry.personprop,fetchfieldentry.personprop.id";
        QFilter qFilter = new QFilter("enable", "=", "1");

        // Only enabled records are read, so disabled configurations never cause a clash.
        DynamicObject[] cfgObjs = serviceHelper.queryOriginalArray(selField, new QFilter[]{qFilter});

        Map<String, List<DynamicObject>> dataTypeToCfgMap = new HashMap<>(16);
        for (DynamicObject cfgObj : cfgObjs) {

            String fetchDataType = cfgObj.getString("fetchdatatype");
            if (SWCStringUtils.isEmpty(fetchDataType)) {
                continue;
            }

            String[] split = fetchDataType.trim().split(",");
            for (String type : split) {
                if (SWCStringUtils.isEmpty(type)) {
                    continue;
                }

                // A configuration with the type "1,2" is added to both lists, so it can be matched
                // through either type.
                List<DynamicObject> typeCfgs = dataTypeToCfgMap.computeIfAbsent(type, val -> new ArrayList<>(10));
                typeCfgs.add(cfgObj);
            }
        }
        return dataTypeToCfgMap;
    }
}
