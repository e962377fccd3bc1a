// Stand-in for the platform's transaction entry points.
package kd.bos.db.tx;

public class TX {

    /** Joins the thread's open transaction, or opens one. */
    public static TXHandle required() {
        return TXHandle.open(true);
    }

    /** Always opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return TXHandle.open(false);
    }
}
