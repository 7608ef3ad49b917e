// Stand-in for the host platform's app metadata: apps in t_meta_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static String getAppNumberById(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
