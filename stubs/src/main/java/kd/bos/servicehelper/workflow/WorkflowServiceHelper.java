/*
 * Stand-in for the host platform's workflow helper, written from its callers in this project: a
 * process definition exists for an entity when a wf_procdef row for it is in the store.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class WorkflowServiceHelper {

    public static Boolean existProcDefByEntityNumber(String entityNumber) {
        return new SWCDataServiceHelper("wf_procdef").queryOriginalArray("id",
            new QFilter[] {new QFilter("entitynumber", "=", entityNumber)}).length > 0;
    }
}
