// Stand-in for the host platform's UserServiceHelper: users are rows of table t_user, a user field
// p being the column fp.
package kd.bos.servicehelper.user;

import java.sql.ResultSetMetaData;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The user with the given fields (comma-separated), or null. */
    public static DynamicObject getUserInfoByID(Long userId, String fields) {
        StringBuilder columns = new StringBuilder("fid as id");
        for (String field : fields.split(",")) {
            if (!field.trim().matches("\\w+")) {
                throw new IllegalArgumentException("bad field: " + field);
            }
            columns.append(", f").append(field.trim()).append(" as ").append(field.trim());
        }
        return DB.query(DBRoute.base, "select " + columns + " from t_user where fid = ?", new Object[]{userId}, rs -> {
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
        return DB.query(DBRoute.base, "select fenable from t_user where fid = ?", new Object[]{userId},
                rs -> rs.next() && rs.getBoolean(1));
    }
}
