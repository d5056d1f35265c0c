/*
 * Stand-in for the host platform's application parameters, written from its callers in this
 * project: a parameter is a row of bos_appparam (application, key, value); null when none.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    public static String getAppParameter(String appNumber, String paramKey) {
        DynamicObject[] rows = DB.query(EntityMetadataCache.getDataEntityType("bos_appparam"),
            new QFilter[] {new QFilter("appnumber", "=", appNumber), new QFilter("paramkey", "=", paramKey)});
        return rows.length == 0 ? null : rows[0].getString("paramvalue");
    }
}
