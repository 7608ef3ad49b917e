// Stand-in for the host platform's transaction handle: each statement of the DB stand-in commits on
// its own, so the handle only records whether the work was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
