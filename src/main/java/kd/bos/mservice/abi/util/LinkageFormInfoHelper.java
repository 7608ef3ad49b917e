/*
 * Finds the form-layout numbers of entities and wraps linkage settings into LinkageFormInfo
 * objects. The form numbers from getLayoutInfoMap are the kind of list that createLinkageFormInfo
 * takes.
 */
package kd.bos.mservice.abi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.common.cache.LinkageFormInfo;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 联动表单信息
 */
public class LinkageFormInfoHelper {

    /**
     * 实体编码 -> 其表单(布局)编码
     */
    public static Map<String, List<String>> getLayoutInfoMap(Set<String> entityNumbers) {
        Map<String, List<String>> layouts = new HashMap<>();
        for (String entityNumber : entityNumbers) {
            // One query runs per entity number, so the query count equals the size of the set, and
            // an empty set gives an empty map without touching the database.
            List<String> forms = DB.query(DBRoute.meta, "SELECT fformnumber FROM t_meta_formlayout WHERE fentitynum = ?",
                    new Object[]{entityNumber}, rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
            // Entities without layouts are left out rather than mapped to an empty list, so get
            // returns null for them.
            if (!forms.isEmpty()) {
                layouts.put(entityNumber, forms);
            }
        }
        return layouts;
    }

    public static LinkageFormInfo createLinkageFormInfo(String appId, String entityNumber, String primaryKeyHead,
            List<String> formNumbers, boolean enabled) {
        // The arguments are passed to the constructor in the same order.
        return new LinkageFormInfo(appId, entityNumber, primaryKeyHead, formNumbers, enabled);
    }
}
