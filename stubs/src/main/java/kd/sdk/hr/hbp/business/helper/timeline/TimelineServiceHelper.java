/*
 * Stand-in for a base module's timeline service, written from its callers in this project: the
 * open end of a timeline is 2999-12-31.
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.Date;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class TimelineServiceHelper {

    public static Date getSysMaxEffEndDate() {
        return SWCDateTimeUtils.getMaxBsled();
    }
}
