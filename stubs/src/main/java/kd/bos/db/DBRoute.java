// Stand-in for the Kingdee Cosmic platform: the name of a database route (every route reaches the same H2 database).
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
