/*
 * Catalogs the error codes and localizable default messages reported by the AI query service,
 * grouped by code prefix into request and session errors, vector store, embedding, licensing and
 * SQL failures. Each constant pairs a string code with a MultiLangEnumBridge; getErrorCode exposes
 * the code, getMessage the default text, and getI18nMessage the bridge itself. The values are
 * fixed at class load and never change.
 */
package kd.bos.mservice.abi.ai.query.model;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 错误
 **/
public enum CBIErrorEnum {

    /**
     * The six-digit codes from 100001 to 100005 cover generic request failures: bad parameters,
     * rate limiting, an invalid token, an internal fault and missing permission.
     */
    PARA_ERROR("100001",
            new MultiLangEnumBridge("cbiParaError", "请求参数错误", Messages.ProjectName.MSERVICE_ABI)),
    LIMIT_ERROR("100002",
            new MultiLangEnumBridge("cbiLimitError", "频率受限", Messages.ProjectName.MSERVICE_ABI)),
    TOKEN_ERROR("100003",
            new MultiLangEnumBridge("cbiTokenError", "Token无效，会话失效", Messages.ProjectName.MSERVICE_ABI)),
    SERVICE_ERROR("100004",
            new MultiLangEnumBridge("cbiServiceError", "服务内部错误", Messages.ProjectName.MSERVICE_ABI)),
    USER_AUTH_ERROR("100005",
            new MultiLangEnumBridge("cbiUserAuthError", "无权限操作！", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * Its code is the string "1000115"; since codes are stored and returned as text, it is matched
     * only by exact string comparison.
     */
    SERVICE_COMMON_ERROR("1000115",
            new MultiLangEnumBridge("cbiServiceCommonError", "统一的控制前端提示码", Messages.ProjectName.MSERVICE_ABI)),
    //向量存储相关错误
    VECTOR_STORE_ERROR("11000",
            new MultiLangEnumBridge("cbiVectorStoreError", "向量存储错误", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * The vector store family runs 11001 to 11008 under the general 11000, one code each for
     * connection, write, read, delete, dimension, missing ID, batch and search failures.
     */
    VECTOR_STORE_CONNECTION_ERROR("11001",
            new MultiLangEnumBridge("cbiVectorStoreConnectionError", "向量存储连接错误", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_STORE_WRITE_ERROR("11002",
            new MultiLangEnumBridge("cbiVectorStoreWriteError", "向量写入错误", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_STORE_READ_ERROR("11003",
            new MultiLangEnumBridge("cbiVectorStoreReadError", "向量读取错误", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_STORE_DELETE_ERROR("11004",
            new MultiLangEnumBridge("cbiVectorStoreDeleteError", "向量删除错误", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_DIMENSION_MISMATCH("11005",
            new MultiLangEnumBridge("cbiVectorDimensionMismatch", "向量维度不匹配", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_ID_NOT_FOUND("11006",
            new MultiLangEnumBridge("cbiVectorIdNotFound", "向量ID不存在", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_BATCH_OPERATION_ERROR("11007",
            new MultiLangEnumBridge("cbiVectorBatchOperationError", "向量批量操作错误", Messages.ProjectName.MSERVICE_ABI)),
    VECTOR_SEARCH_ERROR("11008",
            new MultiLangEnumBridge("cbiVectorSearchError", "向量检索错误", Messages.ProjectName.MSERVICE_ABI)),
    //Embedding服务相关错误
    EMBEDDING_ERROR("12000",
            new MultiLangEnumBridge("cbiEmbeddingError", "Embedding错误", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * The embedding family runs 12001 to 12008 under the general 12000, covering service, request,
     * response, timeout, quota, model, text length and batch failures.
     */
    EMBEDDING_SERVICE_ERROR("12001",
            new MultiLangEnumBridge("cbiEmbeddingServiceError", "Embedding服务错误", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_REQUEST_ERROR("12002",
            new MultiLangEnumBridge("cbiEmbeddingRequestError", "Embedding请求错误", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_RESPONSE_ERROR("12003",
            new MultiLangEnumBridge("cbiEmbeddingResponseError", "Embedding响应错误", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_TIMEOUT_ERROR("12004",
            new MultiLangEnumBridge("cbiEmbeddingTimeoutError", "Embedding超时", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_QUOTA_EXCEEDED("12005",
            new MultiLangEnumBridge("cbiEmbeddingQuotaExceeded", "Embedding配额超限", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_MODEL_ERROR("12006",
            new MultiLangEnumBridge("cbiEmbeddingModelError", "Embedding模型错误", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_TEXT_TOO_LONG("12007",
            new MultiLangEnumBridge("cbiEmbeddingTextTooLong", "文本长度超限", Messages.ProjectName.MSERVICE_ABI)),
    EMBEDDING_BATCH_ERROR("12008",
            new MultiLangEnumBridge("cbiEmbeddingBatchError", "批量Embedding错误", Messages.ProjectName.MSERVICE_ABI)),
    //向量服务相关错误
    NO_EMBEDDING_ERROR("12100",
            new MultiLangEnumBridge("cbiNoEmbeddingError", "向量服务未配置", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * Chat and assistant errors use seven-digit 10002xx codes; declaration order is not numeric
     * (1000215 comes after 1000221), so ordinal() and values() order must not be read as code
     * order.
     */
    CHAT_CREATE_SESSION_ERROR("1000204",
            new MultiLangEnumBridge("cbiChatCreateSessionError", "创建聊天失败，稍后重试！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_SESSION_ERROR("1000209",
            new MultiLangEnumBridge("cbiChatSessionError", "chat会话失效！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_AGENT_INPUT_SENSITIVE_MSG_ERROR("1000211",
            new MultiLangEnumBridge("cbiChatAgentInputSensitive", "输入信息触发敏感词", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_AGENT_OUTPUT_SENSITIVE_MSG_ERROR("1000212",
            new MultiLangEnumBridge("cbiChatAgentOutputSensitive", "输出内容触发安全审查", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_AGENT_CALL_BACK_ERROR("1000213",
            new MultiLangEnumBridge("cbiChatAgentCallbackError", "任务流节点异常，回调相应错误信息", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ASSISTANT_FORBIDDEN_ERROR("1000217",
            new MultiLangEnumBridge("cbiChatAssistantForbidden", "助手已禁用", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ASSISTANT_NO_AUTH_ERROR("1000218",
            new MultiLangEnumBridge("cbiChatAssistantNoAuth", "无助手访问许可", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ASSISTANT_NO_ACCESS_ERROR("1000219",
            new MultiLangEnumBridge("cbiChatAssistantNoAccess", "无助手访问权限", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ASSISTANT_ERROR("1000220",
            new MultiLangEnumBridge("cbiChatAssistantError", "助手异常", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ASSISTANT_NOT_ERROR("1000221",
            new MultiLangEnumBridge("cbiChatAssistantNotExist", "助手不存在", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_INTERFACE_ERROR("1000215",
            new MultiLangEnumBridge("cbiChatInterfaceError", "任务流远程接口不通，烦请联系系统管理员！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_REQUEST_LIMIT_ERROR("1000222",
            new MultiLangEnumBridge("cbiChatRequestLimitError", "服务繁忙，请稍后再试！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_AUTH_ERROR("1000225",
            new MultiLangEnumBridge("cbiChatAuthError", "未找到智能体配置，请联系管理员！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_AUTH_USER_ERROR("1000226",
            new MultiLangEnumBridge("cbiChatAuthUserError", "禁止非本人操作！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_DATA_ANALYSIS_ERROR("1000227",
            new MultiLangEnumBridge("cbiChatDataAnalysisError", "维度分析类型错误！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_DIFY_APIKEY_ERROR("1000228",
            new MultiLangEnumBridge("cbiChatDifyApikeyError", "DIFY任务流apikey配置错误！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_ANALYSIS_ERROR("1000229",
            new MultiLangEnumBridge("cbiChatAnalysisError", "不满足维度分析条件！", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * The 10003xx codes cover missing query rights on business entities or business data, an
     * invalidated agent, missing analysis parameters and flow engine failures.
     */
    CHAT_FORM_AUTH_USER_ERROR("1000300",
            new MultiLangEnumBridge("cbiChatFormAuthError", "无业务实体查询权限！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_DATA_AUTH_USER_ERROR("1000301",
            new MultiLangEnumBridge("cbiChatDataAuthError", "无业务数据查询权限！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_TOPIC_ERROR("1000302",
            new MultiLangEnumBridge("cbiChatTopicError", "当前智能体已失效，请选择新智能体进行问数", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_DATA_ANALYSIS_PARPAMS_ERROR("1000303",
            new MultiLangEnumBridge("cbiChatDataAnalysisParamsError", "维度分析类型入参不存在！", Messages.ProjectName.MSERVICE_ABI)),
    CHAT_Flow_Engine_ERROR("1000305",
            new MultiLangEnumBridge("cbiChatFlowEngineError", "智能体执行任务异常，请示稍后重试！", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * The 10005xx codes cover failures in the data connection plugin and in the DSL-to-SQL and SQL
     * query execution steps.
     */
    BCONFIG_PLUGIN_ERROR("1000500",
            new MultiLangEnumBridge("cbiBconfigPluginError", "数据连接插件配置异常！", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * This default message and the next both end with a colon, so each reads as a prefix that
     * expects detail text after it.
     */
    AGENT_DSLTOSQL_ERROR("1000501",
            new MultiLangEnumBridge("cbiAgentDslToSqlError", "DSL转sql异常：", Messages.ProjectName.MSERVICE_ABI)),
    AGENT_SQLQUERYDATA_ERROR("1000502",
            new MultiLangEnumBridge("cbiAgentSqlQueryDataError", "SQL虚拟执行引擎查数异常：", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * SQL parsing failure uses code 1000400, declared here after the 10005xx codes.
     */
    SQL_PARSE_ERROR("1000400",
            new MultiLangEnumBridge("cbiSqlParseError", "SQL解析失败！", Messages.ProjectName.MSERVICE_ABI)),
    PRIVACY_FIELDS_NOT_SUPPORTED("1000600",
            new MultiLangEnumBridge("cbiPrivacyFieldsNotSupported", "不支持隐私字段", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * Licensing errors form the 13000 family; this one reports a missing ChatBI license with a
     * fixed message.
     */
    NO_CHATBI_LICENSE_ERR("13000",
            new MultiLangEnumBridge("cbiNoChatbiLicense", "没有ChatBI相关许可，请联系管理员。", Messages.ProjectName.MSERVICE_ABI)),
    /**
     * The default message holds a %s placeholder, as do 13002 and 13003, so getMessage returns a
     * template that must be filled with a name or detail before it reads as a sentence.
     */
    LIC_AGENT_ERR("13001",
            new MultiLangEnumBridge("cbiLicAgentErr", "没有%s许可，请联系管理员。", Messages.ProjectName.MSERVICE_ABI)),
    LIC_PARAMS_ERR("13002",
            new MultiLangEnumBridge("cbiLicParamsErr", "许可检查，%s。", Messages.ProjectName.MSERVICE_ABI)),
    LIC_ASSISTANT_ERR("13003",
            new MultiLangEnumBridge("cbiLicAssistantErr", "没有%s许可，请联系管理员。", Messages.ProjectName.MSERVICE_ABI))
    ;
    /**
     * The code comes first and the message second; both are stored unchanged for the constant's
     * lifetime.
     */
    CBIErrorEnum(String errorCode, MultiLangEnumBridge message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Held as a string rather than a number, so the leading digit pattern of each code is kept
     * exactly as declared.
     */
    private String errorCode;

    private MultiLangEnumBridge message;

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns only the bridge's default value, which for 13001 to 13003 still contains the
     * unfilled %s placeholder.
     */
    public String getMessage() {
        return message.getDefaultValue();
    }

    /**
     * Exposes the bridge itself, so callers can pass it on instead of the fixed default text.
     */
    public MultiLangEnumBridge getI18nMessage() {
        return message;
    }
}
