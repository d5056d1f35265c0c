/*
 * Stand-in for the host platform's query result set, written from its callers in this project.
 */
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    @Override
    void close();
}
