/*
 * Stand-in for the host platform's transaction handle, written from its callers in this project.
 * The outermost handle commits on close, or rolls back when any handle of it was marked; a handle
 * with a savepoint rolls back to it on close when it was marked itself.
 */
package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Savepoint savepoint;

    private boolean rollback;

    TXHandle(boolean withSavepoint) {
        DB.beginTransaction();
        savepoint = withSavepoint ? DB.savepoint() : null;
    }

    public void markRollback() {
        if (savepoint == null) {
            DB.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (rollback) {
            DB.rollback(savepoint);
        }
        DB.endTransaction();
    }
}
