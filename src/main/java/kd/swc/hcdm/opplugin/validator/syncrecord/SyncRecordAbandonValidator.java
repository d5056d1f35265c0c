/*
 * Adds a fatal error for each record whose syncstatus is not "1" or "2", blocking abandonment of
 * the push for that record and naming the employee in the message.
 */
package kd.swc.hcdm.opplugin.validator.syncrecord;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SyncRecordAbandonValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Loaded once before the loop; its %1$s placeholder is filled per record with that
        // record's employee number.
        String msg = ResManager.loadKDString("%1$s只有下推状态为“待下推”或“下推失败”的数据才可以放弃下推。", "SyncRecordAbandonValidator_0", "swc-hcdm-opplugin", new Object[0]);
        // sync statuses from which abandoning the push is allowed
        Set<String> allowAbandon = Sets.newHashSet("1", "2");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // A null or empty syncstatus is not in the set, so it is rejected too.
            if (!allowAbandon.contains(dynamicObject.getString("syncstatus"))) {
                this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT , msg, dynamicObject.getString("employee.empnumber")));
            }
        }
    }
}
