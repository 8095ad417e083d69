// Stand-in for the Kingdee Cosmic platform: a transaction scope; the stand-in commits every statement at once.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing to roll back: statements are auto-committed
    }

    @Override
    public void close() {
    }
}
