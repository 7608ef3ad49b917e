/*
 * Answers permission questions about business entities through direct SQL. It builds the cloud,
 * app and entity tree a user may view, checks view permission on one entity, lists the fields the
 * user cannot read, and turns enabled data rules into row filters. Data rules are gathered from
 * both the user's own rule assignments and the rules of the user's roles. When org isolation is
 * requested, an org filter is added. Metadata comes from the meta route and permission data from
 * the base route.
 */
package kd.bos.mservice.abi.data.extend.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.util.JsonUtil;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * 业务实体权限扩展工具：实体查看权、行级数据规则、字段不可读规则
 */
public class EntityFilterExtendUtil {

    /**
     * Permission item id matched by both the user and the role branches of the data-rule query in
     * getQFilter.
     */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * 用户可用实体树JSON：云 -> 应用 -> 有查看权的实体，节点为 {id, name, children}
     */
    public static Object getUsableEntitiesJsonStr(UserContext userContext) {
        // The context's user id must be numeric, otherwise parseLong throws NumberFormatException.
        long userId = Long.parseLong(userContext.getUserId());
        List<Map<String, Object>> clouds = new ArrayList<>();
        // Cloud id to its app list. Each cloud node holds the same list object, so apps appended
        // by the second query show up under that cloud.
        Map<String, List<Object>> appsByCloud = new LinkedHashMap<>();
        DB.query(DBRoute.meta, "SELECT fid, fname FROM t_meta_bizcloud ORDER BY fid", rs -> {
            while (rs.next()) {
                // Each cloud node takes its children list from appsByCloud, which is created here
                // if it does not exist yet.
                clouds.add(node(rs.getString(1), rs.getString(2), appsByCloud.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())));
            }
            return null;
        });
        // Apps whose cloud id did not come up in the first query go into a list that no cloud node
        // holds, so they are left out of the output.
        DB.query(DBRoute.meta, "SELECT a.fid, a.fname, a.fcloudid FROM t_meta_bizapp a ORDER BY a.fid", rs -> {
            while (rs.next()) {
                // One query per app, keeping only entities with a row in t_perm_userentity for
                // this user. An app with no such entities still appears, with an empty children
                // list.
                List<Object> entities = DB.query(DBRoute.meta, "SELECT m.fid, m.fname FROM t_meta_mainentityinfo m"
                        + " JOIN t_perm_userentity p ON p.fentitynum = m.fid AND p.fuserid = ? WHERE m.fbizappid = ? ORDER BY m.fid",
                        new Object[]{userId, rs.getString(1)}, ers -> {
                            List<Object> list = new ArrayList<>();
                            while (ers.next()) {
                                list.add(node(ers.getString(1), ers.getString(2), null));
                            }
                            return list;
                        });
                appsByCloud.computeIfAbsent(rs.getString(3), k -> new ArrayList<>()).add(node(rs.getString(1), rs.getString(2), entities));
            }
            return null;
        });
        return JsonUtil.encodeToString(clouds);
    }

    /**
     * Keys are written in the order id, name, children. Null name or children are left out, so
     * entity leaves have no children key.
     */
    private static Map<String, Object> node(String id, String name, List<Object> children) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        if (name != null) {
            node.put("name", name);
        }
        if (children != null) {
            node.put("children", children);
        }
        return node;
    }

    public static boolean hasEntityViewPerm(long userId, String appId, String entityNumber) {
        // True when at least one row matches. A row with a null fappid grants the entity under any
        // app.
        return DB.query(DBRoute.base, "SELECT 1 FROM t_perm_userentity WHERE fuserid = ? AND fentitynum = ? AND (fappid = ? OR fappid IS NULL)",
                new Object[]{userId, entityNumber, appId}, rs -> rs.next());
    }

    /**
     * 用户在该实体上不可读的字段
     */
    public static Set<String> getCannotReadFields(long userId, String appId, String entityNumber) {
        // Rows are matched by user and entity number. Duplicate field names collapse in the set,
        // and the set is empty when no rule matches.
        return DB.query(DBRoute.base, "SELECT ffield FROM t_perm_fieldrule WHERE fuserid = ? AND fentitynum = ?",
                new Object[]{userId, entityNumber}, rs -> {
                    Set<String> fields = new HashSet<>();
                    while (rs.next()) {
                        fields.add(rs.getString(1));
                    }
                    return fields;
                });
    }

    /**
     * 行级权限过滤：用户及其角色启用的查看数据规则，按需加上组织隔离
     */
    public static List<QFilter> getQFilter(MainEntityType mainEntityType, long userId, String appId, String entityNumber,
            boolean isolationOrg, ITimeService timeService, IUserService userService) {
        List<QFilter> filters = new ArrayList<>();
        // Only enabled rules are read. UNION joins rules assigned to the user with those assigned
        // to the user's roles and drops duplicate rule ids.
        List<String> rules = DB.query(DBRoute.base, "SELECT d.frule FROM t_perm_datarule d WHERE d.fenable = '1' AND d.fid IN ("
                + "SELECT u.fdataruleid FROM t_perm_userdatarule u WHERE u.fuserid = ? AND u.fentitynum = ? AND u.fpermitemid = ? "
                + "UNION SELECT r.fdataruleid FROM t_perm_roledatarule r JOIN t_perm_userrole ur ON ur.froleid = r.froleid "
                + "WHERE ur.fuserid = ? AND r.fentitynum = ? AND r.fpermitemid = ?)",
                new Object[]{userId, entityNumber, VIEW_PERM_ITEM, userId, entityNumber, VIEW_PERM_ITEM}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        for (String rule : rules) {
            // Each rule is stored as a FilterCondition JSON. Each of its simple rows becomes its
            // own QFilter, in rule order.
            FilterCondition condition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
            for (SimpleFilterRow row : condition.getFilterRow()) {
                filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
            }
        }
        // The org filter is added only when isolation is requested and entity metadata is given.
        // With no org field from PermCommonUtil, no org filter is added.
        if (isolationOrg && mainEntityType != null) {
            String orgField = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "1");
            if (orgField != null) {
                List<Long> orgs = DB.query(DBRoute.base, "SELECT forgid FROM t_perm_userorg WHERE fuserid = ?",
                        new Object[]{userId}, rs -> {
                            List<Long> list = new ArrayList<>();
                            while (rs.next()) {
                                list.add(rs.getLong(1));
                            }
                            return list;
                        });
                // Restricts the org field to the org ids assigned to the user in t_perm_userorg.
                filters.add(new QFilter(orgField, "in", orgs));
            }
        }
        return filters;
    }
}
