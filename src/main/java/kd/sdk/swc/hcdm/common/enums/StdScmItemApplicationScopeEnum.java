package kd.sdk.swc.hcdm.common.enums;

/**
 * Where a salary scheme item applies (codes of the scheme entry's multi-select field appscope).
 */
public enum StdScmItemApplicationScopeEnum {

    APP_SCOPE_APPLY_BILL("A"),
    APP_SCOPE_DECADJRECORD("B");

    private final String code;

    StdScmItemApplicationScopeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
