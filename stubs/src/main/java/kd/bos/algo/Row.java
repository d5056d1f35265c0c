/*
 * Stand-in for the host platform's result row, written from its callers in this project: values
 * by column alias, case-insensitive.
 */
package kd.bos.algo;

public interface Row {

    Long getLong(String field);

    Integer getInteger(String field);
}
