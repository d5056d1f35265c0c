/*
 * Rejects fetch configurations whose fetch field entries reference an adjustment variable config
 * that another fetch configuration already references. Stored configurations matching status "C"
 * and enable "1" are loaded through AdjConfirmTemplateService and pooled with the entities being
 * validated, so entities in one batch are also checked against each other. Two maps are built from
 * that pool: config id to config, used for its number, and config id to its set of adjvarcfg ids.
 * Each entity's ids are then intersected with every other config's set.
 */
package kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;

/**
 * 取数配置-取数源校验器
 *    1) 取数字段关联定调薪变量配置字段与取数源中已存在的子定调薪单取数配置字段重复校验
 */
public class AdjFetchConfigFetchSourceValidator extends AbstractValidator {

    @Override
    public void validate() {
        AdjConfirmTemplateService adjConfirmTemplateService = new AdjConfirmTemplateService();
        QFilter auditQFilter = new QFilter("status", "=", "C")
                .and(new QFilter("enable","=","1"));

        // The query result enters the pool first, so when an entity being validated is also
        // stored, the stored copy comes before it.
        DynamicObject[] decAdjFetchCfgs = adjConfirmTemplateService.queryDecAdjFetchCfgByFetchSource(auditQFilter);
        List<DynamicObject> allDecAdjFetchCfgs = new ArrayList<>(decAdjFetchCfgs.length);
        allDecAdjFetchCfgs.addAll(Arrays.asList(decAdjFetchCfgs));

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject adjFetchConfigDynamicObject = dataEntity.getDataEntity();
            // The toMap merge function keeps the first value, so for a duplicated id the
            // id-to-config map holds the stored copy.
            allDecAdjFetchCfgs.add(adjFetchConfigDynamicObject);
        }
        //key 子定调薪单取数配置ID; value 定调薪单取数配置
        Map<Long, DynamicObject> decAdjFetchCfgByFetchSourceMaps = allDecAdjFetchCfgs.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("id")
                ,dynamicObject -> dynamicObject
                ,(first, second) ->
                        first));
        //key 子定调薪单取数配置ID ,value 定调薪单取数配置中定调薪变量配置ID
        Map<Long, Set<Long>> decAdjFetchMapAdjVarCfgIds = new HashMap<>(allDecAdjFetchCfgs.size());
        // This map uses put, so the later entry wins: for a duplicated id the entity's edited
        // entries replace the stored ones, e.g. stored {10,20} and edited {10,30} leave {10,30}.
        for(DynamicObject decAdjFetchCfg : allDecAdjFetchCfgs){
            long decAdjFetchCfgId = decAdjFetchCfg.getLong("id");
            Set<Long> otherAdjVarCfgIds = new HashSet<>(16);
            DynamicObjectCollection otherFetchFieldEntry = decAdjFetchCfg.getDynamicObjectCollection("fetchfieldentry");
            for(DynamicObject dynamicObject : otherFetchFieldEntry){
                otherAdjVarCfgIds.add(dynamicObject.getLong("adjvarcfg.id"));
            }
            decAdjFetchMapAdjVarCfgIds.put(decAdjFetchCfgId,otherAdjVarCfgIds);
        }

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject adjFetchConfigDynamicObject = dataEntity.getDataEntity();
            long currentAdjFetchConfigDynamicObjectId = adjFetchConfigDynamicObject.getLong("id");
            DynamicObjectCollection currentFetchFieldEntry = adjFetchConfigDynamicObject.getDynamicObjectCollection("fetchfieldentry");
            Map<Long, String> currentAdjVarCfgIdMapName = new HashMap<>(currentFetchFieldEntry.size());
            for(DynamicObject dynamicObject : currentFetchFieldEntry){
                currentAdjVarCfgIdMapName.put(dynamicObject.getLong("adjvarcfg.id"),dynamicObject.getString("adjvarcfg.name"));
            }

            Set<String> errorMessages = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : decAdjFetchMapAdjVarCfgIds.entrySet()) {
                Long decAdjFetchCfgId = entry.getKey();
                // A config is never compared with its own id, which also covers the stored copy of
                // the entity itself.
                if(currentAdjFetchConfigDynamicObjectId == decAdjFetchCfgId){
                    continue;
                }
                Set<Long> otherAdjVarCfgIds = entry.getValue();
                Set<Long> currentTempAdjVarCfgIds = new HashSet<>(currentAdjVarCfgIdMapName.keySet());
                String otherAdjVarCfgNumber = decAdjFetchCfgByFetchSourceMaps.get(decAdjFetchCfgId).getString("number");
                // Keeps only shared ids; e.g. current {10,20} against other {20,30} leaves {20},
                // giving one message with the name of 20 and the other config's number.
                currentTempAdjVarCfgIds.retainAll(otherAdjVarCfgIds);
                for(Long currentTempAdjVarCfgId : currentTempAdjVarCfgIds){
                    String currentAdjVarCfgName = currentAdjVarCfgIdMapName.get(currentTempAdjVarCfgId);
                    String errorMsg =ResManager.loadKDString("定调薪变量【{0}】与取数配置【{1}】中的重复，请修改后重新操作。",
                            "AdjFetchConfigFetchSourceValidator_0", "swc-hcdm-opplugin"
                            ,currentAdjVarCfgName,otherAdjVarCfgNumber);
                    // The set drops identical messages, such as one variable clashing with two
                    // configs that share a number.
                    errorMessages.add(errorMsg);
                }
            }
            if(errorMessages.size() > 0){
                // All clashes for one entity are reported as a single error joined by line
                // separators; entities without clashes get none.
                addErrorMessage(dataEntity, String.join(System.lineSeparator(), errorMessages));
            }
        }
    }
}
