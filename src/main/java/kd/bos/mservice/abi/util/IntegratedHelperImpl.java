/*
 * Answers name lookups for clouds, apps and entities. Cloud and app names come from the metadata
 * tables, and entity names come from the entity metadata cache. The cloud-name and app-name
 * lookups throw when nothing matches, while the path lookup falls back to the id and the entity
 * lookup to null.
 */
package kd.bos.mservice.abi.util;

import com.kingdee.abi.common.exception.IntegratedRuntimeException;
import com.kingdee.abi.common.strategy.biz.IIntegratedHelperStrategy;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 平台集成：云、应用、实体的名称查询
 */
public class IntegratedHelperImpl implements IIntegratedHelperStrategy {

    @Override
    public String getId() {
        return IIntegratedHelperStrategy.class.getName();
    }

    /**
     * 应用全路径 "云名称/应用名称"
     */
    public static String getAppFullPath(String appId) {
        // The left join keeps an app whose cloud row is missing. The cloud part is then null, and
        // string concatenation gives a path such as "null/Sales".
        String path = DB.query(DBRoute.meta, "SELECT c.fname, a.fname FROM t_meta_bizapp a LEFT JOIN t_meta_bizcloud c"
                + " ON c.fid = a.fcloudid WHERE a.fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null);
        // An unknown app id comes back as its own path.
        return path == null ? appId : path;
    }

    /**
     * 实体显示名，实体不存在时为null
     */
    public static String getEntityDisplayName(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type == null ? null : type.getDisplayName().getLocaleValue();
    }

    public static String getCloudNameById(String cloudId) {
        return name("SELECT fname FROM t_meta_bizcloud WHERE fid = ?", cloudId);
    }

    public static String getAppNameById(String appId) {
        return name("SELECT fname FROM t_meta_bizapp WHERE fid = ?", appId);
    }

    /**
     * Shared by the cloud and app lookups. It returns the first column of the first row, and
     * throws IntegratedRuntimeException naming the id when there is no row or the name column is
     * null.
     */
    private static String name(String sql, String id) {
        String name = DB.query(DBRoute.meta, sql, new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
        if (name == null) {
            throw new IntegratedRuntimeException("not found: " + id);
        }
        return name;
    }
}
