/*
 * Stand-in for a base module's concurrent set that accepts null, written from its callers in this
 * project. Operations run on one thread here, so a hash set serves.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashSet;

public class NullableConcurrentHashSet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashSet(int initialCapacity) {
        super(initialCapacity);
    }
}
