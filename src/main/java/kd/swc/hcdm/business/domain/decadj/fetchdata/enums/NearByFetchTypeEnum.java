/*
 * Lists the nearby-fetch direction options, each carrying the string code under which it is stored
 * and compared.
 */
package kd.swc.hcdm.business.domain.decadj.fetchdata.enums;

/**
 * 就近取数方式
 */
public enum NearByFetchTypeEnum {
    FORWARD("1"),
    BACKWARD("2"),
    BACKWARD_ONLY_FIRST("3");

    private final String code;

    NearByFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
