// Stand-in for the BI engine's AI data-query configuration: each subject's switch, placeholder and
// suggested questions (t_abi_ai_subject_config, the suggestions a JSON array of {content, order}),
// and the subjects authorised to a user or a role (t_abi_ai_subject_auth, ftype user or role).
package com.kingdee.abi.ai.config.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.kingdee.abi.ai.config.model.vo.SubjectConfigVO;
import com.kingdee.abi.ai.config.model.vo.SuggestVO;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.util.JsonUtil;

public class AiDataQueryConfigDomain {

    private final IDBExecutor dbExecutor;

    private AiDataQueryConfigDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public static AiDataQueryConfigDomain getInstance(IDBExecutor dbExecutor) {
        return new AiDataQueryConfigDomain(dbExecutor);
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    public List<SubjectConfigVO> findBySubjectIds(List<String> subjectIds) throws SQLException {
        if (subjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        return dbExecutor.query("SELECT fsubjectid, fenabled, fplaceholder, fsuggests FROM t_abi_ai_subject_config WHERE fsubjectid IN ("
                + marks(subjectIds.size()) + ")", subjectIds.toArray(), rs -> {
                    List<SubjectConfigVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SubjectConfigVO config = new SubjectConfigVO();
                        config.setSubjectId(rs.getString(1));
                        config.setEnabled(rs.getBoolean(2));
                        config.setPlaceholder(rs.getString(3));
                        config.setSuggests(rs.getString(4) == null ? null : JsonUtil.decodeFromStringToList(rs.getString(4), SuggestVO.class));
                        list.add(config);
                    }
                    return list;
                });
    }

    public List<String> findAuthorizedSubjectIds(String userId, Set<String> roleIds) throws SQLException {
        List<Object> params = new ArrayList<>();
        params.add(userId);
        params.addAll(roleIds);
        String roles = roleIds.isEmpty() ? "" : " OR (ftype = 'role' AND fauthid IN (" + marks(roleIds.size()) + "))";
        return dbExecutor.query("SELECT DISTINCT fsubjectid FROM t_abi_ai_subject_auth WHERE (ftype = 'user' AND fauthid = ?)" + roles,
                params.toArray(), rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }
}
