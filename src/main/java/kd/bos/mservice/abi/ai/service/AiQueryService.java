/*
 * Serves AI query requests from parameter maps: running SQL against a subject, executing or
 * previewing a registered dashboard query, and returning the dashboard icon sprite. The SQL and
 * query endpoints check their required keys, pass the values to static AiServiceDelegate methods
 * and wrap the return value in a success envelope. The sprite endpoint reads an SVG from the
 * classpath into a map. Missing parameters produce localized messages through Messages.getMLS, and
 * any exception is logged and turned into an error response rather than propagating.
 */
package kd.bos.mservice.abi.ai.service;

import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.LogUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.abi.ai.delegate.AiServiceDelegate;

/**
 * AI 查询相关服务。
 */
public class AiQueryService implements IUserContextable {

    private UserContext userContext;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public byte[] sqlExecute(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            String sql = params.get("sql");
            // Both subjectId and sql must be non-blank; the SQL text goes to the delegate exactly
            // as received, with no trimming.
            if (isEmpty(subjectId) || isEmpty(sql)) {
                return error(Messages.getMLS(
                        "aiQuerySubjectIdAndSqlRequired",
                        "subjectId 和 sql 不能为空",
                        Messages.ProjectName.MSERVICE_ABI));
            }
            return ok(AiServiceDelegate.sqlExecute(subjectId, sql));
        } catch (Exception e) {
            return error(e);
        }
    }

    public byte[] executeRegisteredQuery(Map<String, String> params) {
        try {
            String dashboardId = params.get("dashboardId");
            String queryKey = params.get("queryKey");
            // filters and linkage are optional and may be null; they are forwarded without
            // parsing.
            String filters = params.get("filters");
            String linkage = params.get("linkage");
            if (isEmpty(dashboardId) || isEmpty(queryKey)) {
                return error(Messages.getMLS(
                        "aiQueryDashboardIdAndQueryKeyRequired",
                        "dashboardId 和 queryKey 不能为空",
                        Messages.ProjectName.MSERVICE_ABI));
            }
            // The delegate result is wrapped as is, so its shape is whatever
            // executeRegisteredQuery returns.
            return ok(AiServiceDelegate.executeRegisteredQuery(dashboardId, queryKey, filters, linkage));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Uses the same keys, validation and argument order as executeRegisteredQuery and differs only
     * in the delegate method it calls.
     */
    public byte[] previewRegisteredQuery(Map<String, String> params) {
        try {
            String dashboardId = params.get("dashboardId");
            String queryKey = params.get("queryKey");
            String filters = params.get("filters");
            String linkage = params.get("linkage");
            if (isEmpty(dashboardId) || isEmpty(queryKey)) {
                return error(Messages.getMLS(
                        "aiQueryDashboardIdAndQueryKeyRequired",
                        "dashboardId 和 queryKey 不能为空",
                        Messages.ProjectName.MSERVICE_ABI));
            }
            return ok(AiServiceDelegate.previewRegisteredQuery(dashboardId, queryKey, filters, linkage));
        } catch (Exception e) {
            return error(e);
        }
    }

    public byte[] getDashboardIconSprite(Map<String, String> params) {
        try {
            // 从资源文件夹读取图标 sprite 文件
            InputStream is = this.getClass().getResourceAsStream("/dashboard/icon-sprite.svg");
            // getResourceAsStream returns null when the resource is absent from the classpath, so
            // a missing sprite is reported as a localized error rather than an exception.
            if (is == null) {
                return error(Messages.getMLS(
                        "aiQueryIconFileNotFound",
                        "图标文件不存在",
                        Messages.ProjectName.MSERVICE_ABI));
            }
            try {
                // The whole file is read into memory and decoded as UTF-8 before being placed
                // under the "svg" key.
                byte[] buffer = is.readAllBytes();
                String svgContent = new String(buffer, StandardCharsets.UTF_8);
                Map<String, Object> result = new HashMap<>();
                result.put("svg", svgContent);
                return ok(result);
            } finally {
                // Closing in finally releases the stream even when reading, decoding or ok()
                // throws; the outer catch then turns that exception into an error response.
                is.close();
            }
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Whitespace-only values count as empty, so "  " fails validation the same way as a missing
     * key.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static byte[] ok(Object data) {
        return ResponseUtil.output(new ResponseSuccessWrap(data));
    }

    private static byte[] error(String msg) {
        return ResponseUtil.output(new RuntimeException(msg));
    }

    private static byte[] error(Exception e) {
        LogUtil.error("AiQueryService error: " + e.getMessage(), e);
        return ResponseUtil.output(e);
    }
}
