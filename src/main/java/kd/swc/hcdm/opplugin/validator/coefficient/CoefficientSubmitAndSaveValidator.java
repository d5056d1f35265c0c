/*
 * Validates coefficient records on submit or save. validate collects each record's coefficient
 * table id and loads those tables once. It marks tables whose status is not "C" or whose enable is
 * not "1", and maps each table to its dimension entity number. It then checks each record's
 * dimclass against that map and flags records on unusable tables. Finally it compares records
 * whose boid matches a stored coefficient with that stored version. Every check adds fatal errors
 * on its own, so one record can collect several messages.
 */
package kd.swc.hcdm.opplugin.validator.coefficient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class CoefficientSubmitAndSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Nothing to check when the operation carries no records.
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }

        // Table ids are collected into a set so each table is queried once, even when many
        // coefficients point to it.
        Set<Long> tableIdSet = new HashSet<>(16);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject curDyObj = extendedDataEntity.getDataEntity();
            long tableId = curDyObj.getLong("coefficienttab.id");
            tableIdSet.add(tableId);

        }

        // 数据状态不是已审核，或使用状态不是已启用，不能对“薪酬标准系数表”添加系数
        Set<Long> unableSet = new HashSet<>(16);

        // 查询系数表字段
        DynamicObjectCollection coefTable = CoefficientTabServiceHelper.queryCoefTabByIds(tableIdSet);

        // 系数表维度集合
        Map<Long, String> tableDimMap = new HashMap<>(16);

        // Each loaded table feeds both the unusable set and the dimension map; a table id the
        // query does not return appears in neither.
        for (DynamicObject dynamicObject : coefTable) {
            String status = dynamicObject.getString("status");
            String enable = dynamicObject.getString("enable");

            // A table is unusable unless both conditions hold, so status "C" with enable "0" is
            // still added.
            if (!SWCStringUtils.equals(status, "C") || !SWCStringUtils
                    .equals(enable, "1")) {
                unableSet.add(dynamicObject.getLong("id"));
            }

            // 系数表维度集合
            long tableId = dynamicObject.getLong("id");
            // This dimension number, read through the table's dimension configuration, is what
            // validateDimClass compares with each coefficient's dimclass.
            String dimNumber = dynamicObject.getString("coefficientdim.contrastpropconf.entityobject.number");
            tableDimMap.put(tableId, dimNumber);

        }

        // Runs before the status check, so one record can receive both the dimension mismatch
        // error and the table status error.
        this.validateDimClass(extendedDataEntities, tableDimMap);

        if (!unableSet.isEmpty()) {
            String content = ResManager
                    .loadKDString("只可对数据状态为已审核且使用状态为启用的“薪酬标准系数表”添加系数。",
                            "CoefficientSubmitAndSaveValidator_0", "swc-hcdm-opplugin", new Object[0]);

            // Errors are attached per record, so every coefficient pointing at an unusable table
            // fails, not only the first one.
            for (ExtendedDataEntity entity : extendedDataEntities) {

                DynamicObject coefDyObj = entity.getDataEntity();
                long coefTabId = coefDyObj.getLong("coefficienttab.id");
                if (unableSet.contains(coefTabId)) {
                    this.addFatalErrorMessage(entity, content);
                }
            }
        }

        // Runs last and regardless of earlier results, so records already failed above are still
        // compared with their stored versions.
        validateUnModifyField(extendedDataEntities);

    }

    /**
     * 校验是否修改了不能修改的字段
     *
     * @param extendedDataEntities
     */
    private void validateUnModifyField(ExtendedDataEntity[] extendedDataEntities) {
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        List<Long> boidList = new ArrayList<>(16);
        for (ExtendedDataEntity e : extendedDataEntities) {
            DynamicObject curDyObj = e.getDataEntity();
            // boid picks the stored coefficient this record updates; records whose boid matches no
            // stored id are skipped in the comparison loop.
            long boid = curDyObj.getLong("boid");
            boidList.add(boid);
        }
        if (CollectionUtils.isEmpty(boidList)) {
            return;
        }
        SWCDataServiceHelper coeHelper = new SWCDataServiceHelper("hcdm_coefficient");
        // Loads only id, dimclass and dimvalue, which are the fields compared below.
        DynamicObject[] dynamicObjects =
            coeHelper.load("id,dimclass,dimvalue", new QFilter[] { new QFilter("id", "in", boidList)});
        if(dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcdm_coefficient");
        ItemClassTypeProp property = (ItemClassTypeProp) dataEntityType.getProperty("dimclass");
        List<ValueMapItem> comboItems = property.getComboItems();
        // Maps each dimclass combo value to its localized label for the messages; if two items
        // share a value, the first wins.
        Map<String, String> classNameMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue,
            item -> item.getName().getLocaleValue(), (s1, s2) -> s1));

        // Stored records are keyed by id; if an id repeats, the first record is kept.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects)
            .collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (k1, k2) -> k1));

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            String dataStatus = entity.getString("datastatus");
            long boId = entity.getLong("boid");
            DynamicObject object = dynamicObjectMap.get(boId);
            if (object != null) {
                String dimClass = object.getString("dimclass");
                String dimValueId = object.getString("dimvalue.id");
                String newDimClass = entity.getString("dimclass");
                String newDimValueId = entity.getString("dimvalue.id");
                // dimclass is compared for every matched record whatever its datastatus; a value
                // missing from the combo list shows as null in the message.
                if (!SWCStringUtils.equals(dimClass, newDimClass)) {
                    this.addFatalErrorMessage(dataEntity, ResManager
                        .loadKDString("更新系统中已有薪酬标准系数，填写的系数维度“{0}”需与系统已有的系数维度“{1}”保持一致。",
                            "CoefficientSubmitAndSaveValidator_4", "swc-hcdm-opplugin", new Object[] {
                                classNameMap.get(
                                    newDimClass),
                                classNameMap.get(dimClass)}));
                }
                // The dimension value is compared only when the incoming record has a non-empty
                // datastatus; with an empty datastatus a changed dimvalue passes.
                if (!SWCStringUtils.isEmpty(dataStatus)) {
                    if (!SWCStringUtils.equals(dimValueId, newDimValueId)) {
                        BasedataEntityType dynamicObjectType =
                            (BasedataEntityType)object.getDynamicObjectType();
                        String nameProperty = dynamicObjectType.getNameProperty();
                        BasedataEntityType newEntityType =
                            (BasedataEntityType)entity.getDataEntityType();
                        String newNameProperty = newEntityType.getNameProperty();
                        // The message shows the dimension value through the entity type's name
                        // property when one is declared, and otherwise falls back to the raw id.
                        String oldValueName = object
                            .getString(SWCStringUtils.isEmpty(nameProperty) ? "dimvalue.id"
                                : "dimvalue." + nameProperty);
                        String newValueName = entity
                            .getString(SWCStringUtils.isEmpty(newNameProperty) ? "dimvalue.id"
                                : "dimvalue." + newNameProperty);
                        this.addFatalErrorMessage(dataEntity, ResManager
                            .loadKDString("更新系统中已有薪酬标准系数，填写的系数维度值“{0}”需与系统已有的系数维度值“{1}”保持一致。",
                                "CoefficientSubmitAndSaveValidator_5", "swc-hcdm-opplugin",
                                new Object[] {newValueName, oldValueName}));
                    }
                }
            }
        }
    }

    /**
     * Flags each record whose dimclass differs, ignoring case, from the dimension number mapped to
     * its table.
     */
    private void validateDimClass(ExtendedDataEntity[] extendedDataEntities, Map<Long, String> tableDimMap) {
        for (ExtendedDataEntity e : extendedDataEntities) {

            DynamicObject curDyObj = e.getDataEntity();
            String dimClass = curDyObj.getString("dimclass");
            long tableId = curDyObj.getLong("coefficienttab.id");

            // A table missing from the map gives "", so any non-empty dimclass fails; a null
            // dimclass always fails because equalsIgnoreCase(null) is false.
            if (!MapUtils.getString(tableDimMap, tableId, "").equalsIgnoreCase(dimClass)) {
                this.addFatalErrorMessage(e,
                        ResManager.loadKDString("系数维度与“薪酬标准系数表”的系数维度不匹配。",
                                "CoefficientSubmitAndSaveValidator_3", "swc-hcdm-opplugin", new Object[0]));
            }

        }
    }

}
