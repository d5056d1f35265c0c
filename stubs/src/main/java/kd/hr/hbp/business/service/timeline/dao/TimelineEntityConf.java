/*
 * Stand-in for a base module's timeline configuration of an entity, written from its callers in
 * this project: the logic key fields that identify one timeline.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.util.List;

public class TimelineEntityConf {

    private final List<String> logicKey;

    public TimelineEntityConf(List<String> logicKey) {
        this.logicKey = logicKey;
    }

    public List<String> getLogicKey() {
        return logicKey;
    }
}
