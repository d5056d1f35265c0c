/*
 * Validates salary schemes on save and submit in two stages. The first loop checks each record for
 * salary structures and country/region, checks that each entry row's structure belongs to the
 * header, and checks that no item and structure pair repeats an application scope. It also gathers
 * each row's standard and item. The items of all gathered standards are then queried in one call,
 * and rows whose item is not in its standard are reported, which ends validation. Otherwise, other
 * A/B/C schemes under the same management organizations are queried, and salary structures shared
 * with a scheme whose effective dates overlap are reported.
 */
package kd.swc.hcdm.opplugin.validator.scheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 薪酬体系提交、保存操作校验器
 */
public class SalaryStdScmSubmitAndSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryStdScmSubmitAndSaveValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Keyed by scheme number. Only records that pass the structure and country checks enter
        // it, and each later fatal message is attached to the record held here under its number.
        Map<String, ExtendedDataEntity> scmEntityMap = new HashMap<>(dataEntities.length);
        //key:scmNumber,value:stdIds
        Map<String, List<Long>> scmStdIdMap = new HashMap<>(16);
        //S1.工资表id集合
        Set<Long> salaryStdIdSet = new HashSet<>(16);
        //key:scmNumber,value:scmName
        Map<String, String> scmNameMap = new HashMap<>(16);
        //key:scmNumber,value:std info
        Map<String, List<Map<String, Object>>> scmStdObjectMap = new HashMap<>(16);
        //key:orgId,value:structure
        Map<Long, List<Long>> orgStructureIdsMap = new HashMap<>(16);
        // Keeps the number of the last record read by the loop, which the other-scheme query later
        // excludes.
        String number = null;
        // Records are processed only when, before this validator, there are no validate results or
        // the first result holds no error info; an error this validator adds to one record does
        // not stop the checks of the next ones.
        boolean noEarlierError = SWCListUtils.isEmpty(this.validateContext.getValidateResults().getValidateErrors())
                || this.validateContext.getValidateResults().getValidateErrors().get(0).getAllErrorInfo().size() <= 0;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (noEarlierError) {
                //获取体系number、名称
                number = dataEntity.getDataEntity().getString("number");
                String name = dataEntity.getDataEntity().getString("name");
                scmNameMap.put(number, name);
                //获取管理组织、薪酬结构
                Long createOrg = dataEntity.getDataEntity().getLong("createorg.id");
                MulBasedataDynamicObjectCollection salaryStructure = (MulBasedataDynamicObjectCollection) dataEntity.getDataEntity().get("salaystructure");
                // Each row of the multi-basedata collection holds the referenced structure id in
                // fbasedataid_id.
                List<Long> salaryStructureIds = salaryStructure.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toList());
                // An empty structure list yields a must-input message naming the salary structure,
                // and the check below then keeps the record out of all collected maps.
                if(SWCListUtils.isEmpty(salaryStructureIds)) {
                    this.addErrorMessage(dataEntity, HCDMErrInfoEnum.COMMON_MUST_INPUT_VALUE.getMsg(new Object[]{ResManager.loadKDString("薪酬结构", "AdjFileSaveOpValidator_4", "swc-hcdm-opplugin", new Object[0])}));
                }
                //判断国家地区是否选择
                StringJoiner errMandatoryField;
                // CountryHelper.validate returns a joiner of missing mandatory field names, and a
                // non-empty joiner yields one message that lists them.
                if ((errMandatoryField =  CountryHelper.validate(dataEntity.getDataEntity())).length() > 0) {
                    this.addErrorMessage(dataEntity, HCDMErrInfoEnum.COMMON_MUST_INPUT_VALUE.getMsg(new Object[]{errMandatoryField.toString()}));
                }
                //如果薪酬结构没有则不继续通过工资表id查询对应的工资项目
                if (!SWCListUtils.isEmpty(salaryStructureIds) && CountryHelper.validate(dataEntity.getDataEntity()).length() <= 0) {
                    // Only the key set is read later. A second record with the same create org
                    // simply replaces the structure list.
                    orgStructureIdsMap.put(createOrg, salaryStructureIds);
                    //获取分录中的标准、工资项目
                    DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    List<Map<String, Object>> mapList = new ArrayList<>(10);
                    //判断【应用范围】有无重复
                    Map<String, Map<Integer, String>> repeatMap = new HashMap<>(16);
                    String bizKey;
                    for (int i = 0; i < collection.size(); i++) {
                        DynamicObject dynamicObject = collection.get(i);
                        // A row whose structure is not among the header's structures gets the same
                        // must-input message and is left out of the item lookup and the repeat
                        // check.
                        if (!new HashSet<>(salaryStructureIds).contains(dynamicObject.getLong("salstructurent.id"))) {
                            this.addErrorMessage(dataEntity, HCDMErrInfoEnum.COMMON_MUST_INPUT_VALUE.getMsg(new Object[]{ResManager.loadKDString("薪酬结构", "AdjFileSaveOpValidator_4", "swc-hcdm-opplugin", new Object[0])}));
                        } else {
                            long stdId = dynamicObject.getLong("salarystandard.id");
                            String stdName = dynamicObject.getString("salarystandard.name");
                            // The stage that checks items reads these keys. itemId and itemName
                            // are present only when the row has a standarditem property.
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("stdId", stdId);
                            map.put("stdName", stdName);
                            if (dynamicObject.containsProperty("stdscmcoetab")) {
                                map.put("stdName", stdName);
                            }
                            if (dynamicObject.containsProperty("standarditem")) {
                                map.put("itemId", dynamicObject.getLong("standarditem.id"));
                                map.put("itemName", dynamicObject.getString("standarditem.name"));
                            }
                            mapList.add(map);
                            //S2-1:组装查询条件
                            salaryStdIdSet.add(stdId);
                            List<Long> list = scmStdIdMap.get(number);
                            if (null != list && !list.isEmpty()) {
                                list.add(stdId);
                                scmStdIdMap.put(number, list);
                            } else {
                                list = new ArrayList<>();
                                list.add(stdId);
                                scmStdIdMap.put(number, list);
                            }
                            // For example, item 10 with structure 5 gives "10##5", and all rows
                            // with that pair land in one inner map.
                            bizKey = dynamicObject.getLong("standarditem.id") + "##" + dynamicObject.getLong("salstructurent.id");
                            Map<Integer, String> indexAndAppScopeMap = repeatMap.computeIfAbsent(bizKey, key ->
                                    Maps.newHashMapWithExpectedSize(16) );
                            indexAndAppScopeMap.put(i, dynamicObject.getString("appscope"));
                        }
                    }
                    //开始check
                    if (repeatMap.size() > 0) {
                        checkRepeat(repeatMap, dataEntity);
                    }
                    scmStdObjectMap.put(number, mapList);
                    scmEntityMap.put(number, dataEntity);
                }
            }
        }
        //S4：根据查询条件查询对应的数据 salaryStdIdSet
        Map<Long, List<Long>> salaryStdItemMap = SalaryStdItemHelper.queryItemIds(salaryStdIdSet);

        //S5：校验数据是否存在
        // key:scmNumber,value:error messages of that scheme
        Map<String, Set<String>> scmErrorMap = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> entry : scmStdObjectMap.entrySet()) {
            for (Map<String, Object> ent : entry.getValue()) {
                // Standards with no item list are skipped, so their rows are never reported as
                // missing an item.
                List<Long> itemIdList = salaryStdItemMap.get(ent.get("stdId"));
                if (SWCListUtils.isEmpty(itemIdList)) {
                    continue;
                }
                Set<Long> itemIds = new HashSet<>(itemIdList);
                // The message is filled with scheme number, scheme name, standard name and item
                // name. Each scheme's messages are a set, so identical messages appear only once.
                if (!itemIds.contains(ent.get("itemId"))) {
                    String pattern = ResManager.loadKDString("%1$s：%2$s的%3$s中不存在%4$s，请核实后再添加。", "SalaryStdScmSubmitAndSaveValidator_3", "swc-hcdm-opplugin", new Object[0]);
                    String content = String.format(pattern, entry.getKey(), scmNameMap.get(entry.getKey()), ent.get("stdName"), ent.get("itemName"));
                    scmErrorMap.computeIfAbsent(entry.getKey(), key -> Sets.newHashSetWithExpectedSize(16)).add(content);
                }
            }
        }

        //S6：根据页面绑定的数据新增错误提示信息
        if (scmErrorMap.size() > 0) {
            // Each message goes to its own scheme as a fatal error, and that scheme is taken out of
            // the collected ones, so the overlap check below reports only on the others. When none
            // is left, the return skips the overlap query completely.
            Iterator<Map.Entry<String, ExtendedDataEntity>> iterator = scmEntityMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ExtendedDataEntity> scmEntityEntry = iterator.next();
                ExtendedDataEntity scmEntity = scmEntityEntry.getValue();
                for (String error : scmErrorMap.getOrDefault(scmEntityEntry.getKey(), Collections.emptySet())) {
                    this.addFatalErrorMessage(scmEntity, error);
                }
                if (scmErrorMap.containsKey(scmEntityEntry.getKey())) {
                    iterator.remove();
                }
            }
            if (scmEntityMap.isEmpty()) {
                return;
            }
        }
        //S2-2:查询同一管理组织下状态为A/B/C且未废弃的其他薪酬体系
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        // Matches schemes whose create org is one of the collected orgs, whose status is A, B or
        // C, whose number differs from number, and whose datastatus is not -2.
        QFilter qFilter = new QFilter("createorg", "in", orgStructureIdsMap.keySet());
        qFilter.and(new QFilter("status", "=", "A").or(new QFilter("status", "=", "B")).or(new QFilter("status", "=", "C")));
        qFilter.and(new QFilter("number", "!=", number));
        qFilter.and(new QFilter("datastatus", "not in", new String[]{"-2"}));
        DynamicObject[] stdScms = service.query("number,name,createorg,salaystructure,bsed,bsled", new QFilter[]{qFilter});
        // With no other scheme found there is nothing to compare, and validation ends.
        if (stdScms.length > 0) {
            List<DynamicObject> stdScmsList = Arrays.asList(stdScms);
            // Loops over every record in the operation, including those skipped by the first loop.
            // Each record is compared with every queried scheme, whatever that scheme's org.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                List<Set<Long>> salaryStructureIdsList = Lists.newArrayListWithExpectedSize(10);
                for (DynamicObject stdScm : stdScmsList) {
                    // Skips the stored scheme that has this record's number, so a record is never
                    // compared with itself.
                    if (!stdScm.get("number").equals(dataEntity.getDataEntity().get("number"))) {
                        // Only schemes whose bsed to bsled range overlaps this record's range
                        // contribute structures.
                        if (!this.checkDate(stdScm, dataEntity)) {
                            continue;
                        }
                        MulBasedataDynamicObjectCollection salaryStructure = (MulBasedataDynamicObjectCollection) stdScm.get("salaystructure");
                        Set<Long> salaryStructureIdsPage = salaryStructure.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        salaryStructureIdsList.add(salaryStructureIdsPage);
                    }
                }
                // If no scheme overlapped, the union is empty and the name query below uses an
                // empty in list.
                Set<Long> salaryStructureIds = getSalaryStructureIds(salaryStructureIdsList);
                SWCDataServiceHelper structureService = new SWCDataServiceHelper("hcdm_salaystructure");
                QFilter structureQFilter = new QFilter("id", "in", salaryStructureIds);
                DynamicObject[] structures = structureService.query("id,name", new QFilter[]{structureQFilter});
                Map<Long, String> salaryStructureMap = Arrays.stream(structures).collect(Collectors.toMap(object -> object.getLong("id"), object -> object.getString("name")));

                MulBasedataDynamicObjectCollection salaryStructure = (MulBasedataDynamicObjectCollection) dataEntity.getDataEntity().get("salaystructure");
                Set<Long> salaryStructureIdsPage = salaryStructure.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toSet());
                // Keeps only structures that this record shares with overlapping schemes. For
                // example, other schemes with {1,2} and {3} and a record with {2,4} give a union
                // of {1,2,3}, which retains to {2}, so the name of structure 2 is added.
                salaryStructureIds.retainAll(salaryStructureIdsPage);
                if (salaryStructureIds.size() > 0) {
                    for (Long salaryStructureId : salaryStructureIds) {
                        // The structure names found for one record are reported on that record only.
                        scmErrorMap.computeIfAbsent(dataEntity.getDataEntity().getString("number"),
                            key -> Sets.newHashSetWithExpectedSize(16)).add(salaryStructureMap.get(salaryStructureId));
                    }
                }
            }
            if (scmErrorMap.size() > 0) {
                Iterator<Map.Entry<String, ExtendedDataEntity>> iterator = scmEntityMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ExtendedDataEntity> scmEntityEntry = iterator.next();
                    ExtendedDataEntity scmEntity = scmEntityEntry.getValue();
                    DynamicObject dataEntity = scmEntity.getDataEntity();
                    String createOrgName = dataEntity.getString("createorg.name");
                    // The pattern fills only the second and third arguments, the org name and the
                    // structure name. The scheme number is passed first but does not appear in the
                    // text.
                    String pattern = ResManager.loadKDString("已存在薪酬管理组织为%2$s且薪酬结构为%3$s的薪酬体系，请核实后再添加。", "SalaryStdScmSubmitAndSaveValidator_4", "swc-hcdm-opplugin", new Object[0]);
                    for (String error : scmErrorMap.getOrDefault(scmEntityEntry.getKey(), Collections.emptySet())) {
                        String content = String.format(pattern, dataEntity.getString("number"), createOrgName, error);
                        this.addFatalErrorMessage(scmEntity, content);
                    }
                }
            }
        }
    }

    /**
     * For each item and structure pair held by at least two rows, finds the first scope code, in
     * enum order, that appears in the scope strings of two of those rows. It then lists those rows
     * by 1-based number joined with '、', adds one error to the record, and moves on to the next
     * pair.
     */
    private void checkRepeat(Map<String, Map<Integer, String>> repeatMap, ExtendedDataEntity dataEntity) {
        // S1. 遍历repeatMap
        for (Map.Entry<String, Map<Integer, String>> entry : repeatMap.entrySet()) {
            // S2. 获取当前key(item.id + struNetId)对应的indexAndScopeMap
            Map<Integer, String> indexAndScopeMap = entry.getValue();
            // S3. 判断indexAndScopeMap是否不少于2条且不为空, 若不满足则进行下一次循环, 反之则进行S4步骤
            if (null != indexAndScopeMap && indexAndScopeMap.size() >= 2) {
                // S4. 获取indexAndScopeMap的value集合
                Collection<String> values = indexAndScopeMap.values();
                // S5. 遍历StdScmItemApplicationScopeEnum的每个枚举项
                for (StdScmItemApplicationScopeEnum scopeEnum : StdScmItemApplicationScopeEnum.values()) {
                    // S6. 调用是否重复算法, 获取value集合中当前元素(scopeEnum.getCode())是否至少出现2次
                    if (isCharRepeated(values, scopeEnum.getCode())) {
                        // S7. 获取有相同元素(scopeEnum.getCode())的所有key
                        List<Integer> keys = indexAndScopeMap.entrySet().stream()
                                .filter(scopeEntry -> scopeEntry.getValue().contains(scopeEnum.getCode()))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());
                        // keys holds the indexes of rows whose scope string contains the code as a
                        // substring, in the map's iteration order.
                        StringBuilder builder = new StringBuilder();
                        for (int k = 0; k < keys.size(); k++) {
                            Integer rowIndex = keys.get(k);
                            // 获取每一行的行号，行号初始值为0，手动计算时需要+1
                            String msg = ResManager.loadKDString("第{0}行", "SalaryStdScmSubmitAndSaveValidator_6", "swc-hcdm-opplugin", new Object[]{rowIndex + 1});
                            builder.append(msg);
                            if (k < keys.size() - 1) {
                                builder.append('、');
                            }
                        }
                        // S8. 添加错误信息
                        String repeatErr =
                                ResManager.loadKDString("体系设置中{0}对【应用范围】进行了重复设置，需删除其中一行，请调整。",
                                        "SalaryStdScmSubmitAndSaveValidator_5", "swc-hcdm-opplugin", new Object[]{builder.toString()});
                        this.addErrorMessage(dataEntity, repeatErr);
                        // The break keeps it to at most one message per pair, even when several
                        // codes repeat.
                        break;
                    }
                }
            }
        }
    }


    /**
     * 重复算法
     * 把字符串按逗号切割，返回目标值是否在集合中至少两个元素里出现（满足即立即返回）
     *
     * @param list      原始集合
     * @param targetStr 检查重复的对象
     */
    public static boolean isCharRepeated(Collection<String> list, String targetStr) {
        // Each string adds at most one to count, because the inner loop breaks at the first
        // matching part. For example, with ["1,2", "2"] and target "2", the first string makes
        // count 1 and the second makes it 2, so the method returns true. A string like "2,2" alone
        // counts once and returns false.
        int count = 0;
        for (String str : list) {
            String[] parts = str.split(",");
            for (String part : parts) {
                if (part.equals(targetStr)) {
                    count++;
                    if (count >= 2) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * 校验生效日期开始、结束日期是否存在交集
     *
     * @param stdScm    薪酬对象
     * @param dataEntity 操作中薪酬对象
     */
    private boolean checkDate(DynamicObject stdScm, ExtendedDataEntity dataEntity) {
        // Returns true only when isDateRangeOverlap reports overlap between this record's bsed and
        // bsled and those of the other scheme.
        if (SWCDateTimeUtils.isDateRangeOverlap(dataEntity.getDataEntity().getDate("bsed"), dataEntity.getDataEntity().getDate("bsled"),
                stdScm.getDate("bsed"), stdScm.getDate("bsled"))) {
            return true;
        }
        return false;
    }

    /**
     * Merges all the sets into one new set, where duplicate structure ids collapse. An empty list
     * gives an empty set.
     */
    private Set<Long> getSalaryStructureIds(List<Set<Long>> salaryStructureIdsList) {
        Set<Long> salaryStructureIds = Sets.newHashSetWithExpectedSize(16);
        for (Set<Long> ids : salaryStructureIdsList) {
            salaryStructureIds.addAll(ids);
        }
        return salaryStructureIds;
    }
}
