// Stand-in for the platform's TX: the in-memory store has no transactions, so a handle does nothing.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
