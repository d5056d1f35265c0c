/*
 * Stand-in for a base module's concurrent map that accepts nulls, written from its callers in this
 * project. Operations run on one thread here, so a hash map serves; the second constructor
 * argument has no effect.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity, boolean flag) {
        super(initialCapacity);
    }
}
