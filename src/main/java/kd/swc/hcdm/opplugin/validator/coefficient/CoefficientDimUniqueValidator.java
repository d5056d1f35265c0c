/*
 * Rejects coefficient records whose dimension value repeats another coefficient of the same
 * coefficient table over an overlapping effective period. When the operation enables it, also
 * rejects admin-org values where one org's include-sub scope covers the other. validate fills
 * empty end dates and collects table ids and boids. queryCoefficientByTabId loads the stored
 * coefficients of those tables, leaving out the batch's own boids, and groups them by table.
 * validateDimValueUnique then checks each batch record against its table's group and appends it,
 * so later records are also compared with earlier ones.
 */
package kd.swc.hcdm.opplugin.validator.coefficient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 系数表相同或存在包含下级的系数维度值校验
 *
 */
public class CoefficientDimUniqueValidator extends AbstractValidator {

    /**
     * 根据系数表id查询系数维度
     */
    private Map<Long, List<DynamicObject>> queryCoefficientByTabId(Set<Long> tableIdSet, Set<Long> boids) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_coefficient");
        QFilter orQfilter = new QFilter("iscurrentversion", "=", "1");
        orQfilter.and(new QFilter("status", "in", new String[]{"A", "B"}));
        // Keeps coefficients of the batch's tables with datastatus not "-2" and a boid outside the
        // batch, which are either not the current version or the current version with status "A"
        // or "B". The boid exclusion keeps a record from being compared with stored versions of
        // itself.
        DynamicObject[] dynamicObjects = serviceHelper.load("id,boid,bsed,bsled,coefficienttab,coefficienttab.id,coefficienttab.coefficientdim.name,dimclass,dimvalue,isincludesub",
            new QFilter[] {new QFilter("coefficienttab", "in", tableIdSet), new QFilter("datastatus", "!=", "-2"),
                new QFilter("boid", "not in", boids),
                new QFilter("iscurrentversion", "!=", "1").or(orQfilter)});
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(o1 -> o1.getLong("coefficienttab.id")));
        }
        // The immutable empty map is never written to, because validateDimValueUnique replaces an
        // empty map with a fresh one.
        return Collections.emptyMap();
    }



    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        Set<Long> tableIdSet = new HashSet<>(16);
        Set<Long> boids = new HashSet<>(16);
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 为失效日期为空的修改为系统允许录入的失效最大日期，方便后面的业务处理
            Date bsled = entity.getDate("bsled");
            // The default is written onto the record itself, so the overlap test and every later
            // batch record compared with this one see the max date instead of null.
            if (bsled == null) {
                entity.set("bsled", maxBsled);
            }
            long tableId = entity.getLong("coefficienttab.id");
            long boid = entity.getLong("boid");
            tableIdSet.add(tableId);
            boids.add(boid);
        }

        validateDimValueUnique(dataEntities, tableIdSet, boids);
    }

    /**
     * 校验单据中的系数维度是否同系数表存在相同或者包含下级的系数维度。
     */
    private void validateDimValueUnique(ExtendedDataEntity[] dataEntities, Set<Long> tableIdSet, Set<Long> boids) {

        // 该系数维度属于生效、暂存中的系数
        Map<Long, List<DynamicObject>> coefficientMap = queryCoefficientByTabId(tableIdSet, boids);
        // If no stored coefficient exists for any of the batch's tables, the batch records are
        // still checked against each other, in a fresh map.
        if (CollectionUtils.isEmpty(coefficientMap)) {
            coefficientMap = new HashMap<>(16);
        }

        // 得到所有的行政组织map
        Map<String, Map<String, Object>> allOrgMap = this.getAllOrgMap(coefficientMap, dataEntities);

        // 缓存名称属性字段
        Map<String, String> namePropertyMap = new HashMap<>(coefficientMap.size());
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject coefDyObj = entity.getDataEntity();
            if (null == coefDyObj) {
                continue;
            }
            // computeIfAbsent gives a table with no stored coefficients a fresh list, so that
            // table's first batch record passes and is then kept for the next ones.
            List<DynamicObject> coefficientList =
                coefficientMap.computeIfAbsent(coefDyObj.getLong("coefficienttab.id"), item -> new ArrayList<>(10));
            this.validateUniqueDimValue(entity, coefficientList, allOrgMap, namePropertyMap);
            // 验证完成加入到已验证的列表中
            coefficientList.add(coefDyObj);
        }


    }

    /**
     * 获取所有系数维度中的行政组织map
     */
    private Map<String, Map<String, Object>> getAllOrgMap(Map<Long, List<DynamicObject>> coefficientMap, ExtendedDataEntity[] dataEntities) {
        // Org ids come from both stored and batch coefficients whose dimclass is
        // haos_adminorghrf7, skipping 0, so one remote call covers every org the containment check
        // can meet. The list may hold repeats.
        List<Long> orgIdList = new ArrayList<>(10);
        coefficientMap.forEach((tableId, coeList) -> {
            if (CollectionUtils.isEmpty(coeList)) {
                return;
            }
            for (DynamicObject coeItem : coeList) {
                String dimClassItem = coeItem.getString("dimclass");
                if ("haos_adminorghrf7".equalsIgnoreCase(dimClassItem)) {
                    long orgIdItem = coeItem.getLong("dimvalue.id");
                    if (orgIdItem != 0L) {
                        orgIdList.add(orgIdItem);
                    }
                }
            }
        });

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject coe = dataEntity.getDataEntity();
            String dimClass = coe.getString("dimclass");
            if ("haos_adminorghrf7".equalsIgnoreCase(dimClass)) {
                long orgId = coe.getLong("dimvalue.id");
                if (orgId != 0L) {
                    orgIdList.add(orgId);
                }
            }
        }

        if (CollectionUtils.isEmpty(orgIdList)) {
            return Collections.emptyMap();
        }
        // Queries the haos service with the org ids, the current date and TRUE. The result is read
        // by org id as a string and supplies each org's longnumber.
        return (Map<String, Map<String, Object>>)SWCMServiceUtils.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "queryOrgStructToMap",
            new Object[] {orgIdList, new Date(), Boolean.TRUE});
    }

    /**
     * 校验该系数维度是否与同一系数表中生效区间重叠的其他系数维度重复
     *
     * @param entity 待校验的系数
     * @param otherCoefficientList 同一系数表中的其他系数
     */
    private void validateUniqueDimValue(ExtendedDataEntity entity, List<DynamicObject> otherCoefficientList, Map<String, Map<String, Object>> allOrgMap, Map<String, String> namePropertyMap) {
        if (CollectionUtils.isEmpty(otherCoefficientList)) {
            return;
        }
        DynamicObject coefDyObj = entity.getDataEntity();
        Date bsed = coefDyObj.getDate("bsed");
        Date entityBsled = coefDyObj.getDate("bsled");
        Date bsled = entityBsled == null ? SWCDateTimeUtils.getMaxBsled() : entityBsled;
        // 过滤出时间范围重叠的系数维度
        Map<String, DynamicObject> coeKeyDataMap = otherCoefficientList.stream().filter(item -> {
            Date tempBsed = item.getDate("bsed");
            Date tempBsled = item.getDate("bsled");
            boolean dayAfter = SWCDateTimeUtils.dayAfter(bsed, tempBsled);
            boolean dayBefore = SWCDateTimeUtils.dayBefore(bsled, tempBsed);
            return !dayAfter && !dayBefore;
        }).collect(Collectors.toMap(item -> this.getCoeUniqueKey(item, false), Function.identity(), (k1, k2) -> k1));

        // All candidates belong to the same table, so a key match means the same dimension value
        // id; dimclass is not part of the key.
        String key = this.getCoeUniqueKey(coefDyObj, false);
        // 系数表中的系数维度在该列表中是否重复
        DynamicObject coe = coeKeyDataMap.get(key);
        if (coe != null) {
            // 当前系数表已存在相同的{0}：{1}，请调整。
            String name = this.getCoeDimValueName(coe, namePropertyMap);
            // {0} is filled with the coefficient dimension name reached through the matched
            // record's coefficienttab, and {1} with the dimension value's display field.
            String tableName = coe.getString("coefficienttab.coefficientdim.name");
            String content = ResManager.loadKDString("当前系数表已存在相同的{0}：{1}，请调整。", "CoefficientSubmitAndSaveValidator_1", "swc-hcdm-opplugin", tableName, name);
            this.addFatalErrorMessage(entity, content);
            // Once a duplicate is reported, the org containment check is skipped, so this path
            // gives each record a single message.
            return;
        }

        // 如果是行政组织，判断是否存在组织互相包含下级
        String dimClass = coefDyObj.getString("dimclass");
        if ("haos_adminorghrf7".equalsIgnoreCase(dimClass)) {
            validateUniqueAdminOrg(entity, coeKeyDataMap, allOrgMap, namePropertyMap);
        }
    }

    /**
     * 校验行政组织维度是否与其他系数维度存在包含下级的关系
     *
     * @param entity 待校验的系数
     * @param coeKeyDataMap 生效区间重叠的其他系数
     * @param allOrgMap 行政组织信息
     */
    private void validateUniqueAdminOrg(ExtendedDataEntity entity, Map<String, DynamicObject> coeKeyDataMap, Map<String, Map<String, Object>> allOrgMap, Map<String, String> namePropertyMap) {
        // The containment check runs only when the operation option isValidateSubOrg parses as
        // true; Boolean.parseBoolean ignores case, and a missing option means "false".
        String isValidateSubOrg = this.getOption().getVariableValue("isValidateSubOrg", "false");
        if (!Boolean.parseBoolean(isValidateSubOrg)) {
            return;
        }
        if (CollectionUtils.isEmpty(coeKeyDataMap) || CollectionUtils.isEmpty(allOrgMap) || namePropertyMap == null) {
            return;
        }
        DynamicObject dataEntity = entity.getDataEntity();
        long newDimValueId = dataEntity.getLong("dimvalue.id");
        String newDimClass = dataEntity.getString("dimclass");
        boolean newIsIncludedSub = dataEntity.getBoolean("isincludesub");
        // 当前系数维度组织
        Map<String, Object> newOrgDataMap = allOrgMap.getOrDefault(String.valueOf(newDimValueId), Collections.emptyMap());

        // 存在的其他的系数
        for (Map.Entry<String, DynamicObject> coeKeyDataEntry : coeKeyDataMap.entrySet()) {
            DynamicObject otherCoe = coeKeyDataEntry.getValue();
            long dimValueId = otherCoe.getLong("dimvalue.id");
            String otherDimClass = otherCoe.getString("dimclass");
            if (dimValueId == newDimValueId) {
                return;
            }
            Map<String, Object> orgDataMap = allOrgMap.getOrDefault(String.valueOf(dimValueId), Collections.emptyMap());
            boolean otherIsIncludeSub = otherCoe.getBoolean("isincludesub");
            // 其他系数维度组织长编码
            String otherOrgLongNumber = MapUtils.getString(orgDataMap, "longnumber", ",1");
            // 当前系数维度组织长编码
            String newOrgLongNumber = MapUtils.getString(newOrgDataMap, "longnumber", ",2");
            // 新的系数维度是否包含历史的系数维度下级
            if (newIsIncludedSub && otherOrgLongNumber.startsWith(newOrgLongNumber)) {
                // 当前系数表{0}的包含下级中已存在{1}，请调整。
                String name = this.getCoeDimValueName(dataEntity, namePropertyMap);
                String otherName = this.getCoeDimValueName(otherCoe, namePropertyMap);
                String content = ResManager.loadKDString("当前系数表{0}的包含下级中已存在{1}，请调整。", "CoefficientSubmitAndSaveValidator_2", "swc-hcdm-opplugin", name, otherName);
                this.addFatalErrorMessage(entity, content);
                return;
            }

            // 其他系数维度是否包含当前新的系数维度
            if (otherIsIncludeSub && newOrgLongNumber.startsWith(otherOrgLongNumber)) {
                // 当前系数表{0}的包含下级中已存在{1}，请调整。
                String name = this.getCoeDimValueName(otherCoe, namePropertyMap);
                String otherName = this.getCoeDimValueName(dataEntity, namePropertyMap);
                String content = ResManager.loadKDString("当前系数表{0}的包含下级中已存在{1}，请调整。", "CoefficientSubmitAndSaveValidator_2", "swc-hcdm-opplugin", name, otherName);
                this.addFatalErrorMessage(entity, content);
                return;
            }
        }
    }

    /**
     * 获取系数的维度值名称
     */
    private String getCoeDimValueName(DynamicObject coeObject, Map<String, String> namePropertyMap) {
        if (coeObject == null || namePropertyMap == null) {
            return "";
        }
        String dimClass = coeObject.getString("dimclass");
        // The display field is resolved once per dimclass from that entity type's metadata: the
        // name property, else the number property, else "id". The shared map reuses it for every
        // later record of the batch.
        String showPropField = namePropertyMap.computeIfAbsent(dimClass, item -> {
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(item);
            String nameProperty = dataEntityType.getNameProperty();
            if (!SWCStringUtils.isEmpty(nameProperty)) {
                return nameProperty;
            }
            String numberProperty = dataEntityType.getNumberProperty();
            if (!SWCStringUtils.isEmpty(numberProperty)) {
                return numberProperty;
            }
            return "id";
        });
        // Reads the chosen field through the dimvalue reference; for example, a name property
        // "name" gives dimvalue.name.
        return coeObject.getString("dimvalue." + showPropField);
    }

    /**
     * 系数唯一键：系数表id + 维度值id
     */
    private String getCoeUniqueKey(DynamicObject coeObject, boolean isOtherCoefficient) {
        if (coeObject == null) {
            return "";
        }
        // For table id 100 and dimension value id 200 the key is "100#200"; a null record yields
        // the empty string.
        return String.join("#", coeObject.getString("coefficienttab.id"), coeObject.getString("dimvalue.id"));
    }


}
