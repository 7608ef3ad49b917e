// Stand-in for the host platform's database route; every route leads to the one H2 database of DB.
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("sys.meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
