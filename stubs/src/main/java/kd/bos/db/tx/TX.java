/*
 * Stand-in for the host platform's transaction entry, written from its callers in this project:
 * joins the open transaction of the stand-in store, or opens one.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
