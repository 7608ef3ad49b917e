// Stand-in for the host platform's UserServiceHelper: users are rows of table t_user (name) with
// their profile in t_user_profile (a user field p being its column fp).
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
        StringBuilder columns = new StringBuilder("u.fid as id");
        for (String field : fields.split(",")) {
            if (!field.trim().matches("\\w+")) {
                throw new IllegalArgumentException("bad field: " + field);
            }
            String name = field.trim();
            columns.append("name".equals(name) ? ", u.fname" : ", p.f" + name).append(" as ").append(name);
        }
        return DB.query(DBRoute.base, "select " + columns + " from t_user u left join t_user_profile p on p.fuserid = u.fid where u.fid = ?", new Object[]{userId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject user = new DynamicObject();
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                user.set(meta.getColumnLabel(i), rs.getObject(i));
            }
            return user;
        });
    }

    public static boolean isUserEnable(long userId) {
        return DB.query(DBRoute.base, "select coalesce(p.fenable, true) from t_user u left join t_user_profile p on p.fuserid = u.fid where u.fid = ?",
                new Object[]{userId}, rs -> rs.next() && rs.getBoolean(1));
    }
}
