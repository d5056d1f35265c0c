/*
 * Stand-in for a base module's language helper, written from its callers in this project.
 */
package kd.swc.hsbp.business.util;

public class MultiLangHelper {

    public static String getMultiLangSlightDelimiter() {
        return "、";
    }
}
