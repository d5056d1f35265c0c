/*
 * Stand-in for a base module's timeline change record, written from its callers in this project:
 * a JSON bean of the ids a timeline save wrote and removed.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.List;

public class TimelineChangeIdInfo {

    private List<Long> saveDataIds;

    private List<Long> removeDataIds;

    public List<Long> getSaveDataIds() {
        return saveDataIds;
    }

    public void setSaveDataIds(List<Long> saveDataIds) {
        this.saveDataIds = saveDataIds;
    }

    public List<Long> getRemoveDataIds() {
        return removeDataIds;
    }

    public void setRemoveDataIds(List<Long> removeDataIds) {
        this.removeDataIds = removeDataIds;
    }
}
