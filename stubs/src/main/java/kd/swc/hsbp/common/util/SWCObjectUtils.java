/*
 * Stand-in for a base module's object helper, written from its callers in this project: null and
 * empty strings, collections, maps and arrays are empty; any other object (a data row) only when
 * null.
 */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class SWCObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
