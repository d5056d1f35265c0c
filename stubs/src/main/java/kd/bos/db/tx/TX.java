/*
 * Stand-in for the host platform's transaction entry, written from its callers in this project:
 * joins the open transaction of the stand-in store, or opens one. A requiresNew handle's rollback
 * undoes only what was done since it opened (a savepoint of the store's one transaction).
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
