/*
 * Stand-in for the host platform's log, written from its callers in this project.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}
