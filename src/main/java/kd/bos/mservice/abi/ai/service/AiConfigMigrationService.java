/*
 * Exports and imports metadata configuration JSON for a subject, turning request parameter maps
 * into serialized byte responses. Each public call first checks its required parameters. It then
 * builds a new MetadataMigrationDomain from the DB executor and transaction manager returned by
 * their getInstance methods, and wraps the domain result in a ResponseSuccessWrap. Failed checks
 * and any exception come back as error responses instead of being thrown to the caller.
 */
package kd.bos.mservice.abi.ai.service;

import com.kingdee.abi.ai.metadata.domain.MetadataMigrationDomain;
import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;

/**
 * 元信息配置导入导出入口。
 */
public class AiConfigMigrationService implements IUserContextable {

    private UserContext userContext;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * 按 subjectId 导出元信息配置 JSON。
     */
    public byte[] exportConfig(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            // A null, empty or whitespace-only subjectId is rejected before any domain work, and
            // error(String) writes no log entry for it.
            if (isEmpty(subjectId)) {
                return error("subjectId cannot be empty");
            }
            MetadataMigrationDomain domain = newDomain();
            String configJson = domain.exportConfigJson(subjectId);
            // LinkedHashMap keeps subjectId ahead of configJson in the serialized response.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("subjectId", subjectId);
            response.put("configJson", configJson);
            return ok(response);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * 导入元信息配置 JSON。
     */
    public byte[] importConfig(Map<String, String> params) {
        try {
            // targetSubjectId takes priority; when it is null or blank the id falls back to
            // subjectId, so {"subjectId":"A","configJson":"{...}"} imports into A.
            String targetSubjectId = params.get("targetSubjectId");
            if (isEmpty(targetSubjectId)) {
                targetSubjectId = params.get("subjectId");
            }
            String configJson = params.get("configJson");
            // Checked after the fallback, so the error fires only when both ids are blank or
            // configJson is blank.
            if (isEmpty(targetSubjectId) || isEmpty(configJson)) {
                return error("targetSubjectId and configJson cannot be empty");
            }
            MetadataMigrationDomain domain = newDomain();
            return ok(domain.importConfigJson(targetSubjectId, configJson));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * A new domain is built for every call; only the executor and transaction objects come from
     * getInstance.
     */
    private MetadataMigrationDomain newDomain() {
        return new MetadataMigrationDomain(DBExecutorImpl.getInstance(), TransactionManagementImpl.getInstance());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static byte[] ok(Object data) {
        return ResponseUtil.output(new ResponseSuccessWrap(data));
    }

    private static byte[] error(String message) {
        return ResponseUtil.output(new RuntimeException(message));
    }

    /**
     * Unlike the message-only overload, this path logs the exception with its stack trace before
     * rendering it as the response.
     */
    private static byte[] error(Exception e) {
        LogUtil.error("AiConfigMigrationService error: " + e.getMessage(), e);
        return ResponseUtil.output(e);
    }
}
