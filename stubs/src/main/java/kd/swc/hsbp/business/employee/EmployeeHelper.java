/*
 * Stand-in for a base module's employee helper, written from its callers in this project: a valid
 * employment relation is one that has not been deleted.
 */
package kd.swc.hsbp.business.employee;

import kd.bos.orm.query.QFilter;

public class EmployeeHelper {

    public static QFilter getEmpposValidateFilter() {
        return new QFilter("isdeleted", "=", Boolean.FALSE);
    }
}
