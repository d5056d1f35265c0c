/*
 * Mutable parameter carrier for syncing a candidate's salary bill into an adjustment file. Each
 * field has a plain getter and setter, and none checks its value.
 */
package kd.swc.hcdm.common.entity.canddecapprbill;

import java.util.Date;

/**
 * 候选人定薪申请单同步调薪档案的参数
 */
public class CandDecApprBillSyncFileParam {

    /**
     * Like the other long fields, this reads 0 until set; name, empNumber and bsed read null.
     */
    private long billId;

    private long adjFileId;

    private String name;

    private String empNumber;

    private long orgId;

    private long countryId;

    private long salaryStructureId;

    private long stdScmId;

    private Date bsed;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(long adjFileId) {
        this.adjFileId = adjFileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public long getSalaryStructureId() {
        return salaryStructureId;
    }

    public void setSalaryStructureId(long salaryStructureId) {
        this.salaryStructureId = salaryStructureId;
    }

    public long getStdScmId() {
        return stdScmId;
    }

    public void setStdScmId(long stdScmId) {
        this.stdScmId = stdScmId;
    }

    public Date getBsed() {
        return bsed;
    }

    /**
     * The setter keeps the caller's Date object itself, so later changes to that object show
     * through getBsed.
     */
    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }
}
