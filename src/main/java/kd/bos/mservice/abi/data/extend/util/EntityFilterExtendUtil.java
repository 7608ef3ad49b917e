package kd.bos.mservice.abi.data.extend.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static boolean hasEntityViewPerm(long userId, String appId, String entityNumber) {
        return DB.query(DBRoute.base, "SELECT 1 FROM t_perm_userentity WHERE fuserid = ? AND fentitynum = ? AND (fappid = ? OR fappid IS NULL)",
                new Object[]{userId, entityNumber, appId}, rs -> rs.next());
    }

    /**
     * 用户在该实体上不可读的字段
     */
    public static Set<String> getCannotReadFields(long userId, String appId, String entityNumber) {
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
            FilterCondition condition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
            for (SimpleFilterRow row : condition.getFilterRow()) {
                filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
            }
        }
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
                filters.add(new QFilter(orgField, "in", orgs));
            }
        }
        return filters;
    }
}
