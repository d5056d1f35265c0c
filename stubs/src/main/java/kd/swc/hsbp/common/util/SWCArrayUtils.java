/*
 * Stand-in for a base module's array helper, written from its callers in this project.
 */
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
