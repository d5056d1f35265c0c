/*
 * Identifies whose in-transit salary bills to look for, by adjustment file business object,
 * employee id or employee number; every field is a nullable wrapper and may be left unset.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.intransit;

/**
 * 定调薪在途校验参数：档案、员工或工号
 */
public class DecAdjInTransitCheckParam {

    private Long adjFileBoId;

    private Long employeeId;

    private String empNumber;

    public Long getAdjFileBoId() {
        return adjFileBoId;
    }

    public void setAdjFileBoId(Long adjFileBoId) {
        this.adjFileBoId = adjFileBoId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }
}
