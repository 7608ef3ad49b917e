// Stand-in for the host platform's distinct option of ORM queries over entries.
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
