// Stand-in for the platform's TXHandle: there is no transaction to roll back or close.
package kd.bos.db.tx;

public class TXHandle {

    public void markRollback() {
    }

    public void close() {
    }
}
