/*
 * Stand-in for the host platform's save helper, written from its callers in this project: stores
 * the rows as they are.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        DB.save(objects);
    }
}
