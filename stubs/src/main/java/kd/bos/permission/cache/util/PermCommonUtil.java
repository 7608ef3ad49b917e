// Stand-in for the host platform's permission utilities. The field that carries a permission
// dimension (dimension type "1" organisation, "2" ...) of an entity comes from t_perm_entitydim.
package kd.bos.permission.cache.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public final class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static String getCheckPermDimObjFieldKey(MainEntityType type, String dimType) {
        return DB.query(DBRoute.base, "SELECT ffield FROM t_perm_entitydim WHERE fentitynum = ? AND fdimtype = ?",
                new Object[]{type.getName(), dimType}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Puts the values of the current request into a rule's condition; the stand-in's rules hold plain values. */
    public static FilterCondition replacePermFilterCondition(Object dimension, String appId, MainEntityType type,
            boolean isView, FilterCondition condition, boolean withOrg) {
        return condition;
    }
}
