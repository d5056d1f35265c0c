/*
 * Holds one request to match an adjustment file version by date: which file, the date window,
 * whether a version not yet in effect may be taken, and the key under which the caller gets its
 * result.
 */
package kd.sdk.swc.hcdm.common.dto.adjfile;

import java.util.Date;

/**
 * 按生失效日期匹配调薪档案版本的参数
 */
public class AdjFileMatchParam {

    /**
     * When true and no version is in effect on bsed, the earliest version starting after bsed and
     * no later than bsled is taken.
     */
    private boolean matchUnEffect;

    /**
     * Versions sharing this boid are the candidates for the match.
     */
    private long adjFileBoId;

    private String adjFileNumber;

    private Date bsed;

    private Date bsled;

    /**
     * Key of this request's entry in the match result map; requests with equal keys overwrite each
     * other.
     */
    private String unionId;

    private Long employeeId;

    private Long assignmentId;

    public boolean isMatchUnEffect() {
        return matchUnEffect;
    }

    public void setMatchUnEffect(boolean matchUnEffect) {
        this.matchUnEffect = matchUnEffect;
    }

    public long getAdjFileBoId() {
        return adjFileBoId;
    }

    public void setAdjFileBoId(long adjFileBoId) {
        this.adjFileBoId = adjFileBoId;
    }

    public String getAdjFileNumber() {
        return adjFileNumber;
    }

    public void setAdjFileNumber(String adjFileNumber) {
        this.adjFileNumber = adjFileNumber;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }
}
