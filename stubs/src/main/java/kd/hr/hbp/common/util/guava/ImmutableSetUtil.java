/*
 * Stand-in for a base module's immutable set helper, written from its callers in this project.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {

    public static Set<String> of(String... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
