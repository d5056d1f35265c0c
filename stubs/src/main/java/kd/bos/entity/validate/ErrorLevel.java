/*
 * Stand-in for the host platform's message level, written from its callers in this project: an
 * error or a fatal error drops the row, a warning does not.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError,
    Error,
    Warning
}
