/*
 * Stand-in for the host platform's basedata helper, written from its callers in this project: an
 * organisation-controlled basedata row is visible to the organisation that created it.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSub) {
        return new QFilter("createorg", "in", orgIds);
    }
}
