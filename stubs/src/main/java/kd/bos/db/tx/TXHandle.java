/*
 * Stand-in for the host platform's transaction handle, written from its callers in this project.
 * The outermost handle commits on close, or rolls back when any handle of it was marked.
 */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    TXHandle() {
        DB.beginTransaction();
    }

    public void markRollback() {
        DB.markRollback();
    }

    @Override
    public void close() {
        DB.endTransaction();
    }
}
