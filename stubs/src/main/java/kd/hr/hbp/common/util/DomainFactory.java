/*
 * Stand-in for a base module's domain service factory, written from its callers in this project:
 * a new instance made by the no-argument constructor.
 */
package kd.hr.hbp.common.util;

public class DomainFactory {

    public static <T> T getInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
