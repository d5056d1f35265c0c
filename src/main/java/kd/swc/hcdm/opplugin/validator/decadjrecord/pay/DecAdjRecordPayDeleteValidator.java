/*
 * Blocks deletion of pay decision and adjustment records that calculation tasks still reference.
 * It gathers all selected record ids into one query on the hsas_caldecadjrel relation and groups
 * the referencing task numbers by record id. It then adds an error message for each record that is
 * not flagged deleted and has at least one referencing task.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.pay;

import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 只有当人员定调薪数据未被核算任务的调整记录引用时才可删除
 **/
public class DecAdjRecordPayDeleteValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        String delMsg = ResManager.loadKDString("{0}（{1}）: 该人员定调薪数据已被核算任务{2}所引用，无法删除。", "DecAdjRecordPayDeleteValidator_0", "swc-hcdm-opplugin", new Object[0]);

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The ids are collected once so the relation table is read with a single in-filter instead
        // of one query per record.
        Set<Long> ids = Arrays.stream(dataEntities).map(x -> x.getDataEntity().getLong("id")).collect(Collectors.toCollection(() -> new HashSet<>(dataEntities.length)));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldecadjrel");
        QFilter filter = new QFilter("decadjrecordid", "in", ids);
        DynamicObject[] relDys = helper.queryOriginalArray("decadjrecordid,caltask.number", filter.toArray());
        Map<Long, Set<String>> relMap = new HashMap<>(relDys.length);
        for (DynamicObject rel : relDys) {
            Long decAdjRecordId = rel.getLong("decadjrecordid");
            // A new set is used only when the id has no entry yet, and the put below stores it.
            // Repeated task numbers for the same record therefore collapse into one.
            Set<String> taskNumbers = relMap.getOrDefault(decAdjRecordId, new HashSet<>(10));
            taskNumbers.add(rel.getString("caltask.number"));
            relMap.put(decAdjRecordId, taskNumbers);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Records already flagged isdeleted are skipped, so they never get a message.
            if (data.getBoolean("isdeleted")) {
                continue;
            }
            long id = data.getLong("id");
            Set<String> taskNumbers = relMap.get(id);
            if (taskNumbers == null || taskNumbers.isEmpty()) {
                continue;
            }
            String empName = data.getString("employee.name");
            String empNumber = data.getString("employee.empnumber");
            // Placeholder {2} receives every referencing task number; for example, tasks T1 and T2
            // are joined as "T1、T2".
            String formatMsg = MessageFormat.format(delMsg, empName, empNumber, Joiner.on("、").join(taskNumbers));

            addMessage(dataEntity, formatMsg);
        }
    }
}
