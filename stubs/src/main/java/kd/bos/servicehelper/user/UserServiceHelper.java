// Stand-in for the host platform's UserServiceHelper: users are rows of table t_user.
package kd.bos.servicehelper.user;

import java.sql.ResultSetMetaData;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The user with the given fields (comma-separated column names of t_user), or null. */
    public static DynamicObject getUserInfoByID(Long userId, String fields) {
        if (!fields.matches("[\\w\\s,]+")) {
            throw new IllegalArgumentException("bad fields: " + fields);
        }
        return DB.query(DBRoute.base, "select id, " + fields + " from t_user where id = ?", new Object[]{userId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject user = new DynamicObject("bos_user");
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                user.set(meta.getColumnLabel(i), rs.getObject(i));
            }
            return user;
        });
    }

    public static boolean isUserEnable(long userId) {
        return DB.query(DBRoute.base, "select enable from t_user where id = ?", new Object[]{userId},
                rs -> rs.next() && rs.getBoolean(1));
    }
}
