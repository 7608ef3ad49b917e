// Stand-in for the host platform's TX: opens a transaction handle.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
