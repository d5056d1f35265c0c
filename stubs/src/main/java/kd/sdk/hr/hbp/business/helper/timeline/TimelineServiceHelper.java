/*
 * Stand-in for a base module's timeline service, written from its callers in this project. An
 * entity is a timeline entity when its metadata file has a "timeline" section with its
 * "logicKey" fields; the open end of a timeline is 2999-12-31.
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class TimelineServiceHelper {

    /** The entity's timeline configuration, or null when it is not a timeline entity. */
    public static TimelineEntityConf queryTimelineEntityConf(String entityNumber) {
        try (InputStream in = TimelineServiceHelper.class.getClassLoader()
            .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject timeline = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("timeline");
            return timeline == null ? null
                : new TimelineEntityConf(timeline.getJSONArray("logicKey").toJavaList(String.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Date getSysMaxEffEndDate() {
        return SWCDateTimeUtils.getMaxBsled();
    }
}
