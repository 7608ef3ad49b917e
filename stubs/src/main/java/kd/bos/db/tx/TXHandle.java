// Stand-in for the host platform's transaction handle: each statement of the DB stand-in commits on
// its own, so marking the work for rollback undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
