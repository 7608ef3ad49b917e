/*
 * Serves the AI open-interface operations and returns every outcome as a CustomApiResult, mapping
 * caught exceptions to error codes. It covers dataset and schema lookups, filter-value recall,
 * direct SQL, attribution analysis and chart-cache reads, dashboard registration and execution,
 * field AI configuration, calculated fields and subject listing. The query methods share one flow:
 * parse the channel and data-source strings, swap the thread's UserContext for an
 * IntegratedUserContext, run session and subject permission checks, build a RecallDomain or
 * MetadataDomain on DBExecutorImpl's shared instance, then put the caller's context back in
 * finally. Session checks apply only to the ABI channel and subject checks only to the ABI data
 * source. Synonym writes go through two merge helpers that add only unseen words and report added,
 * appended, skipped and ignored entries.
 */
package kd.bos.mservice.abi.ai.service;

import com.kingdee.abi.ai.attribution.domain.AttributionAnalysisDomain;
import com.kingdee.abi.ai.attribution.domain.AttributionChartCacheDomain;
import com.kingdee.abi.ai.attribution.model.ChartCacheEntry;
import com.kingdee.abi.ai.config.domain.AiTableConfigDomain;
import com.kingdee.abi.ai.config.model.enums.FieldType;
import com.kingdee.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.kingdee.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.kingdee.abi.ai.config.model.vo.SynonymWordVO;
import com.kingdee.abi.ai.config.model.vo.TableConfigVO;
import com.kingdee.abi.ai.config.model.vo.TextFieldConfigVO;
import com.kingdee.abi.ai.harness.domain.HarnessSessionDomain;
import com.kingdee.abi.ai.harness.domain.SubjectPermissionCheckDomain;
import com.kingdee.abi.ai.metadata.domain.MetadataDomain;
import com.kingdee.abi.ai.metadata.domain.MetadataDomainFactory;
import com.kingdee.abi.ai.metadata.exception.MetadataException;
import com.kingdee.abi.ai.recall.dao.MetadataDao;
import com.kingdee.abi.ai.recall.domain.RecallDomain;
import com.kingdee.abi.ai.recall.domain.RecallDomainFactory;
import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;
import com.kingdee.abi.ai.recall.enums.ChannelType;
import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.ai.recall.param.GetDatasetInfoParam;
import com.kingdee.abi.ai.recall.param.RecallFilterValuesParam;
import com.kingdee.abi.ai.recall.param.SqlExecuteParam;
import com.kingdee.abi.api.openapi.ai.request.AttributionAnalysisRequest;
import com.kingdee.abi.api.openapi.ai.request.RetrieveFilterValuesRequest;
import com.kingdee.abi.api.openapi.ai.request.SaveCalcFieldRequest;
import com.kingdee.abi.api.openapi.ai.request.SaveFieldAiConfigRequest;
import com.kingdee.abi.api.openapi.ai.request.ShowAttributionChartRequest;
import com.kingdee.abi.api.openapi.ai.request.TableSchemaDetailsRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.ExecuteAllDashboardQueriesRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.ExecuteRegisteredQueryRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.RegisterDashboardRequest;
import com.kingdee.abi.api.openapi.ai.response.attribution.AttributionAnalysisResponse;
import com.kingdee.abi.api.openapi.ai.response.metadata.SubjectSchemaOverviewResponse;
import com.kingdee.abi.api.openapi.ai.response.metadata.TableSchemaDetailsResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.DatasetInfoResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.FilterValuesResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.FilterValuesResponses;
import com.kingdee.abi.api.openapi.ai.response.recall.SqlExecuteResponse;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.data.model.designtime.CalcField;
import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.table.dao.impl.CalcFieldDaoImpl;
import com.kingdee.abi.util.IntegratedHelper;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.abi.ai.chat.ChatService;
import kd.bos.mservice.abi.ai.delegate.AiServiceDelegate;
import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardConfigSupport;
import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardFileStore;
import kd.bos.mservice.abi.ai.rest.util.RegisteredQueryExecutor;
import kd.bos.mservice.abi.ai.service.util.AiServiceRequestConverter;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * AI 开放接口服务层
 */
public class AiService {

    /**
     * 获取数据集详细信息
     * @param sessionId 所属对话
     * @param channel 通道类型
     * @param dataSourceType 数据源类型（dc / abi）
     * @param subjectId 主题ID
     * @param tablePaths 需要查询的表
     * @param fieldPaths 需要查询的字段
     * @return 包含表、字段信息的DatasetInfoResponse
     */
    public CustomApiResult<DatasetInfoResponse> getDatasetInfo(String sessionId, String channel, String dataSourceType,
                                                               String subjectId, List<String> tablePaths, List<String> fieldPaths) {
        // The previous context and the flag together make finally restore only after
        // setIntegratedUserContext has returned; if parsing throws first, the caller's context is
        // left untouched.
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            // Both strings are parsed before the context swap, so a parse exception goes straight
            // to the catch below and comes back as ABI_AI_METADATA_ERROR carrying the exception's
            // own message.
            ChannelType ch = ChannelType.fromString(channel);
            DataSourceType ds = DataSourceType.fromString(dataSourceType);
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            // A null result means access is granted; a non-null one is a finished failure that is
            // returned as it is, and returning from inside try still runs finally, so the context
            // is restored.
            CustomApiResult<DatasetInfoResponse> accessCheck = checkOpenApiAccess(ch, sessionId, ds, subjectId);
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            // The factory picks the recall implementation from both the data source and the
            // channel; the metadata methods below choose theirs by data source alone.
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);

            GetDatasetInfoParam param = new GetDatasetInfoParam(subjectId, tablePaths, fieldPaths);
            DatasetInfoResponse dto = recallDomain.getDatasetInfo(param);

            return CustomApiResult.success(dto);

        } catch (Exception ex) {
            // This catch covers parse errors, permission-check errors and domain errors alike, all
            // under one code with the raw exception message.
            return CustomApiResult.fail("ABI_AI_METADATA_ERROR", ex.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * Returns one subject's schema overview through MetadataDomain. Unlike getDatasetInfo, a bad
     * channel or data-source string becomes a MetadataException with INVALID_PARAMETER, and that
     * exception's own error code is returned. Any other exception is logged and replaced by a
     * generic METADATA_ERROR result, so its message is not passed back to the caller.
     */
    public CustomApiResult<SubjectSchemaOverviewResponse> getSubjectSchemaOverview(String sessionId, String channel,
                                                                                   String dataSourceType, String subjectId) {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            ChannelType ch;
            DataSourceType ds;
            // The inner try exists only to turn IllegalArgumentException from either parser into
            // the typed MetadataException handled by the first catch below.
            try {
                ch = ChannelType.fromString(channel);
                ds = DataSourceType.fromString(dataSourceType);
            } catch (IllegalArgumentException ex) {
                throw new MetadataException(MetadataException.Error.INVALID_PARAMETER);
            }

            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            CustomApiResult<SubjectSchemaOverviewResponse> accessCheck = checkOpenApiAccess(ch, sessionId, ds, subjectId);
            if (accessCheck != null) return accessCheck;

            // The metadata domain is chosen by data source only; the parsed channel is used just
            // for the session check above.
            MetadataDomain domain = MetadataDomainFactory.create(ds, DBExecutorImpl.getInstance());
            return CustomApiResult.success(domain.getSubjectSchemaOverview(subjectId));

        } catch (MetadataException ex) {
            return CustomApiResult.fail(ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            // Only the log keeps the real exception and subject id; the response carries the fixed
            // METADATA_ERROR code and message.
            LogUtil.error("getSubjectSchemaOverview failed, subjectId=" + subjectId, ex);
            MetadataException metadataException = new MetadataException(MetadataException.Error.METADATA_ERROR);
            return CustomApiResult.fail(metadataException.getErrorCode(), metadataException.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * Returns detailed schema for selected tables of a subject. A null request is accepted: each
     * getter is guarded, so every value becomes null and goes on to parsing and the permission
     * checks, and the options passed to the domain are null as well. Error handling matches
     * getSubjectSchemaOverview: typed MetadataException codes pass through, and anything else is
     * logged and reported as METADATA_ERROR.
     */
    public CustomApiResult<TableSchemaDetailsResponse> getTableSchemaDetails(TableSchemaDetailsRequest request) {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            String sessionId = request == null ? null : request.getSessionId();
            String channel = request == null ? null : request.getChannel();
            String dataSourceType = request == null ? null : request.getDataSourceType();
            String subjectId = request == null ? null : request.getSubjectId();
            // tables takes precedence and tableNames is used only when tables normalizes to
            // nothing; for tables [" ", null] and tableNames ["orders"], tables gives an empty
            // list, so ["orders"] is used.
            List<String> tableNames = normalizeStringList(request == null ? null : request.getTables());
            if (tableNames.isEmpty()) {
                tableNames = normalizeStringList(request == null ? null : request.getTableNames());
            }

            ChannelType ch;
            DataSourceType ds;
            try {
                ch = ChannelType.fromString(channel);
                ds = DataSourceType.fromString(dataSourceType);
            } catch (IllegalArgumentException ex) {
                throw new MetadataException(MetadataException.Error.INVALID_PARAMETER);
            }

            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            CustomApiResult<TableSchemaDetailsResponse> accessCheck = checkOpenApiAccess(ch, sessionId, ds, subjectId);
            if (accessCheck != null) return accessCheck;

            MetadataDomain domain = MetadataDomainFactory.create(ds, DBExecutorImpl.getInstance());
            // Options are handed to the domain unchanged, with no normalization here.
            return CustomApiResult.success(domain.getTableSchemaDetails(subjectId, tableNames,
                    request == null ? null : request.getOptions()));

        } catch (MetadataException ex) {
            return CustomApiResult.fail(ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            // The subject id is read again from the request, guarded against null, because the
            // local copy was declared inside try and is not visible in this catch.
            LogUtil.error("getTableSchemaDetails failed, subjectId="
                    + (request == null ? "" : request.getSubjectId()), ex);
            MetadataException metadataException = new MetadataException(MetadataException.Error.METADATA_ERROR);
            return CustomApiResult.fail(metadataException.getErrorCode(), metadataException.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 检索字段筛选值（模糊召回）
     * @param sessionId 所属对话
     * @param channel 通道类型
     * @param dataSourceType 数据源类型
     * @param subjectId 主题ID
     * @param paramsList 查询参数数组
     * @return FilterValuesResponses 包含查询结果列表
     */
    public CustomApiResult<FilterValuesResponses> retrieveFilterValues(String sessionId, String channel, String dataSourceType, String subjectId,
                                                          List<RetrieveFilterValuesRequest> paramsList) {
        // Nothing here catches exceptions: failures from parsing, conversion or recall propagate
        // to the caller after finally has restored the context. A null paramsList throws at the
        // stream call, before any context is touched.
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            // The first entry with a non-blank subjectId wins over the method argument; for entry
            // ids [null, "s2", "s3"] and argument "s1", the resolved id is "s2".
            String resolvedSubjectId = paramsList.stream()
                    .map(RetrieveFilterValuesRequest::getSubjectId)
                    .filter(StringUtils::isNotBlank)
                    .findFirst()
                    .orElse(subjectId);
            // Only a blank result from both sources fails, and it fails before any parsing or
            // context swap.
            if (StringUtils.isBlank(resolvedSubjectId)) {
                return CustomApiResult.fail("ABI_AI_RECALL_PARAM_ERROR",
                        "Subject Id is blank");
            }
            // Every entry is overwritten with the resolved id, so the whole batch targets one
            // subject and the single permission check below covers all of it; in the example
            // above, the "s3" entry becomes "s2".
            paramsList.forEach(param -> param.setSubjectId(resolvedSubjectId));

            ChannelType ch = ChannelType.fromString(channel);
            DataSourceType ds = DataSourceType.fromString(dataSourceType);
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            CustomApiResult<FilterValuesResponses> accessCheck = checkOpenApiAccess(ch, sessionId, ds, resolvedSubjectId);
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);

            // The converter turns each request entry into a recall parameter, and the recall
            // domain returns one FilterValuesResponse per query, wrapped together in a
            // FilterValuesResponses.
            List<RecallFilterValuesParam> recallParams = AiServiceRequestConverter.toRecallFilterValuesParams(paramsList);
            List<FilterValuesResponse> dtoResults = recallDomain.recallFilterValues(recallParams);
            return CustomApiResult.success(new FilterValuesResponses(dtoResults));

        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * DirectSQL 取数执行
     * @param sessionId 所属对话
     * @param channel 通道类型
     * @param dataSourceType 数据源类型（dc / abi）
     * @param spaceId 空间ID
     * @param subjectId 主题ID
     * @param sql 待执行 SQL
     * @return SqlExecuteResponse 结构化结果
     */
    public CustomApiResult<SqlExecuteResponse> sqlExecute(String sessionId, String channel,
                                                          String dataSourceType, String spaceId, String subjectId, String sql) {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            ChannelType ch = ChannelType.fromString(channel);
            DataSourceType ds = DataSourceType.fromString(dataSourceType);
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            CustomApiResult<SqlExecuteResponse> accessCheck = checkOpenApiAccess(ch, sessionId, ds, subjectId);
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);

            // The argument order is subject, SQL, space; the space id is passed on without being
            // checked here.
            SqlExecuteParam param = new SqlExecuteParam(subjectId, sql, spaceId);
            SqlExecuteResponse dto = recallDomain.sqlExecute(param);
            return CustomApiResult.success(dto);

        } catch (DirectSqlValidationException ex) {
            // This specific catch comes before the general one, so SQL rejected by validation gets
            // its own code and callers can tell rejected SQL apart from SQL that failed to run.
            return CustomApiResult.fail("ABI_AI_SQL_EXECUTE_VALIDATE_ERROR", ex.getMessage());
        } catch (Exception e) {
            return CustomApiResult.fail("ABI_AI_SQL_EXECUTE_ERROR", e.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 指标归因分析，返回归因分析结果。
     */
    public CustomApiResult<AttributionAnalysisResponse> analyzeAttribution(AttributionAnalysisRequest request) {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            // Each request getter is guarded, so a null request yields null channel, data-source,
            // session and subject values, and the request itself still goes to analyze.
            ChannelType ch = ChannelType.fromString(request == null ? null : request.getChannel());
            DataSourceType ds = DataSourceType.fromString(request == null ? null : request.getDataSourceType());
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            CustomApiResult<AttributionAnalysisResponse> accessCheck = checkOpenApiAccess(ch,
                    request == null ? null : request.getSessionId(),
                    ds,
                    request == null ? null : request.getSubjectId());
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);
            // The attribution domain does its data access through the recall domain built for this
            // data source and channel, so it runs on the same executor.
            AttributionAnalysisDomain domain = new AttributionAnalysisDomain(recallDomain);
            return CustomApiResult.success(domain.analyze(request));
        } catch (Exception ex) {
            // IllegalArgumentException marks bad input and gets the parameter code; every other
            // failure gets the general code. Both use rootCauseMessage, so a wrapped cause's text
            // is appended to the message.
            String errorCode = ex instanceof IllegalArgumentException
                    ? "ABI_AI_ATTRIBUTION_PARAM_ERROR"
                    : "ABI_AI_ATTRIBUTION_ERROR";
            return CustomApiResult.fail(errorCode, rootCauseMessage(ex));
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 根据 chartId 从缓存取出图表数据。
     */
    public CustomApiResult<Object> showAttributionChart(ShowAttributionChartRequest request) {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            // chartId is required, and this check runs before any context swap, so the early
            // return needs no restore.
            if (request == null || kd.bos.util.StringUtils.isEmpty(request.getChartId())) {
                return CustomApiResult.fail("ABI_AI_ATTRIBUTION_CHART_PARAM_ERROR", "chartId is required");
            }
            // Only the channel is parsed, because this method runs a session check and no subject
            // permission check.
            ChannelType ch = ChannelType.fromString(request == null ? null : request.getChannel());
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            AttributionChartCacheDomain domain = new AttributionChartCacheDomain();
            // The cache is looked up by session id and chart id together; a null entry covers both
            // a missing chart and one that has expired.
            ChartCacheEntry entry = domain.get(request.getSessionId(), request.getChartId());
            if (entry == null) {
                return CustomApiResult.fail("ABI_AI_ATTRIBUTION_CHART_NOT_FOUND", "Attribution chart cache not found or expired");
            }
            // A supplied subjectId that differs from the cached entry's gets the same not-found
            // response as a missing entry; an empty subjectId skips this comparison.
            if (!kd.bos.util.StringUtils.isEmpty(request.getSubjectId())
                    && !request.getSubjectId().equals(entry.getSubjectId())) {
                return CustomApiResult.fail("ABI_AI_ATTRIBUTION_CHART_NOT_FOUND", "Attribution chart cache not found or expired");
            }
            // The session check runs after the cache lookup, and when it passes the whole cached
            // entry is returned as the payload.
            CustomApiResult<Object> accessCheck = checkSessionAccess(ch, request.getSessionId());
            if (accessCheck != null) return accessCheck;
            return CustomApiResult.success(entry);
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_ATTRIBUTION_CHART_ERROR", ex.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * Reports two flags for the integrated user: "manage" is true with either workbench or
     * data-connection permission, and "theme" only with workbench permission. A user who has
     * data-connection permission but no workbench permission gets manage=true and theme=false.
     */
    public CustomApiResult<Map<String, Boolean>> checkAbiPermission() {
        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;
            UserContext userContext = UserContext.getCurrent();

            // LinkedHashMap keeps "manage" ahead of "theme" in the serialized response.
            Map<String, Boolean> permissions = new LinkedHashMap<>(2);
            boolean hasWorkbenchPermission = IntegratedHelper.checkWorkbenchPermission(userContext);
            permissions.put("manage", hasWorkbenchPermission || IntegratedHelper.checkDataConnectionPermission(userContext));
            permissions.put("theme", hasWorkbenchPermission);
            return CustomApiResult.success(permissions);
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_PERMISSION_ERROR", ex.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 注册仪表板（创建 + 注册查询合并）
     * @param dto 请求体（使用 dashboardId、subjectId、sessionId、name、queries 字段）
     * @return 结果Map（包含dashboardId）
     */
    public CustomApiResult<Map<String, Object>> registerDashboard(RegisterDashboardRequest dto) {
        // These three checks run before the context is captured, so their early returns leave the
        // thread's context untouched.
        if (dto == null) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlRequestBodyRequired", "请求体不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getSubjectId())) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlSubjectIdRequired", "subjectId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getSessionId())) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlSessionIdRequired", "sessionId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        // Unlike the flag-based methods, the context is captured outside try and finally always
        // restores it, even if setCurrent itself failed.
        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());
            // The dashboard is registered in a harness session of the user's own, and an existing
            // one only from a session of the user's own too.
            CustomApiResult<Map<String, Object>> accessCheck = checkSessionAccess(ChannelType.ABI, dto.getSessionId());
            if (accessCheck != null) return accessCheck;

            DashboardFileStore fileStore = AiServiceDelegate.getFileStore();
            String dashboardId = dto.getDashboardId();

            // Three branches: an empty dashboardId creates a new dashboard bound to this subject,
            // session and name; an id the file store does not know fails; a known id passes only
            // if the sessionId stored in its file passes the same session check, and that check's
            // failure result is returned.
            if (kd.bos.util.StringUtils.isEmpty(dashboardId)) {
                dashboardId = fileStore.createDashboard(dto.getSubjectId(), dto.getSessionId(), dto.getName());
            } else if (!fileStore.exists(dashboardId)) {
                return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                        String.format(Messages.getMLS("aiCtrlDashboardIdNotFound", "dashboardId不存在: %s", Messages.ProjectName.MSERVICE_ABI), dashboardId));
            } else if ((accessCheck = checkSessionAccess(ChannelType.ABI, (String) fileStore.load(dashboardId).get("sessionId"))) != null) {
                return accessCheck;
            }

            // A null or empty query list skips all validation and storage, so the call can simply
            // create or confirm a dashboard and return its id.
            List<RegisterDashboardRequest.QueryEntry> queries = dto.getQueries();
            if (queries != null && !queries.isEmpty()) {
                List<Map<String, Object>> queryDataList = new ArrayList<>();
                for (RegisterDashboardRequest.QueryEntry qe : queries) {
                    String patchMode = qe.getPatchMode();
                    // Entries in the merge-filter-params patch mode skip the per-entry SQL
                    // template check; every other mode, including a null one, must carry a
                    // template that passes validateSqlTemplate.
                    boolean isMerge = DashboardFileStore.PATCH_MODE_MERGE_FILTER_PARAMS.equals(patchMode);
                    if (!isMerge) {
                        RegisteredQueryExecutor.validateSqlTemplate(qe.getSqlTemplate());
                    }

                    // Each entry is flattened into a plain map under fixed keys, and this is the
                    // shape both the merge preview and saveQueries receive.
                    Map<String, Object> queryData = new HashMap<>();
                    queryData.put("queryKey", qe.getQueryKey());
                    queryData.put("queryType", qe.getQueryType());
                    queryData.put("sqlTemplate", qe.getSqlTemplate());
                    queryData.put("filterParams", toFilterParamMaps(qe.getFilterParams()));
                    queryData.put("linkageDimensions", qe.getLinkageDimensions());
                    queryData.put("patchMode", patchMode);
                    queryDataList.add(queryData);
                }

                // The new entries are first merged with what the dashboard already holds, and the
                // combined set is validated; saveQueries runs only if that validation throws
                // nothing.
                Map<String, Object> mergedQueries = fileStore.previewMergedQueries(dashboardId, queryDataList);
                RegisteredQueryExecutor.validateDashboardRegistration(mergedQueries);

                fileStore.saveQueries(dashboardId, queryDataList);
            }

            Map<String, Object> response = new HashMap<>();
            response.put("dashboardId", dashboardId);
            return CustomApiResult.success(response);
        } catch (DirectSqlValidationException ex) {
            // Validation failures from either validator, per entry or on the merged set, are
            // reported under VALIDATE_ERROR, apart from other registration failures.
            return CustomApiResult.fail("ABI_AI_DASHBOARD_VALIDATE_ERROR", ex.getMessage());
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_REGISTER_ERROR", ex.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }

    /**
     * Copies filter-parameter entries into maps with five fixed keys. A null list gives an empty
     * list and null entries are dropped, so [p1, null, p2] produces two maps.
     */
    private static List<Map<String, Object>> toFilterParamMaps(List<RegisterDashboardRequest.ParamEntry> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (RegisterDashboardRequest.ParamEntry p : params) {
            if (p == null) {
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("paramName", p.getParamName());
            m.put("dbField", p.getDbField());
            m.put("dataType", p.getDataType());
            m.put("operator", p.getOperator());
            m.put("required", p.getRequired());
            result.add(m);
        }
        return result;
    }

    /**
     * 获取仪表板图标 SVG 库
     * @return 结果Map（包含 svg 内容）
     */
    public CustomApiResult<Map<String, Object>> getDashboardIconSprite() {
        // Reads the whole sprite file from the classpath, decodes it as UTF-8 and returns it under
        // "svg". No context swap or permission check is done here.
        try {
            java.io.InputStream is = getClass().getResourceAsStream("/dashboard/icon-sprite.svg");
            // getResourceAsStream returns null when the resource is absent, and that case gets its
            // own localized message instead of an exception.
            if (is == null) {
                return CustomApiResult.fail("ABI_AI_DASHBOARD_ICON_ERROR",
                        Messages.getMLS("aiQueryIconFileNotFound", "图标文件不存在", Messages.ProjectName.MSERVICE_ABI));
            }
            // The inner finally closes the stream whether reading succeeds or fails, and the outer
            // catch turns read or close errors into ICON_ERROR.
            try {
                byte[] bytes = is.readAllBytes();
                String svgContent = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);

                Map<String, Object> response = new HashMap<>();
                response.put("svg", svgContent);
                return CustomApiResult.success(response);
            } finally {
                is.close();
            }
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_ICON_ERROR", ex.getMessage());
        }
    }

    /**
     * 执行预注册查询（从文件系统读取后直接执行，不调用LLM）
     * @param dto 请求体
     * @return 结果Map（包含rowCount, data字段，或FAIL信息）
     */
    public CustomApiResult<Map<String, Object>> executeRegisteredQuery(ExecuteRegisteredQueryRequest dto) {
        // The request body, dashboardId and queryKey are all checked before any context swap.
        if (dto == null) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlRequestBodyRequired", "请求体不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getDashboardId())) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlDashboardIdRequired", "dashboardId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getQueryKey())) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlQueryKeyRequired", "queryKey不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            ChannelType ch = ChannelType.fromString(dto.getChannel());
            DataSourceType ds = DataSourceType.fromString(dto.getDataSourceType());
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;

            // prepare loads the stored query from the file store and applies the request's filters
            // and linkage to produce the final SQL. The subject id it returns, not one from the
            // request, drives the permission check and the execution.
            RegisteredQueryExecutor.PreparedQuery prepared = RegisteredQueryExecutor.prepare(
                    AiServiceDelegate.getFileStore(),
                    dto.getDashboardId(),
                    dto.getQueryKey(),
                    dto.getFilters(),
                    dto.getLinkage());
            // This path checks subject permission only, with no session check, so any channel can
            // run a registered query on a subject the user may access.
            CustomApiResult<Map<String, Object>> accessCheck = checkSubjectAccess(ds, prepared.getSubjectId());
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);
            SqlExecuteParam param = new SqlExecuteParam(prepared.getSubjectId(), prepared.getFinalSql(), dto.getSpaceId());
            SqlExecuteResponse result = recallDomain.sqlExecute(param);

            List<Map<String, Object>> fullData = result.getData();
            List<Map<String, Object>> responseData = fullData;
            // Only the returned data is capped and rowCount still reports the result's own count;
            // with a cap of 100 and 250 rows, data holds rows 0 to 99 while rowCount stays as the
            // result reports it. The subList is copied into a new ArrayList so the response does
            // not hold a view of the full list.
            if (fullData != null && fullData.size() > AiServiceDelegate.EXECUTE_REGISTERED_QUERY_MAX_ROWS) {
                responseData = new ArrayList<>(fullData.subList(0, AiServiceDelegate.EXECUTE_REGISTERED_QUERY_MAX_ROWS));
            }

            Map<String, Object> response = new HashMap<>();
            response.put("rowCount", result.getRowCount());
            response.put("data", responseData);
            return CustomApiResult.success(response);
        } catch (DirectSqlValidationException ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_VALIDATE_ERROR", ex.getMessage());
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_EXECUTE_ERROR", ex.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 一次性执行自定义仪表板中的全部图表的查询，无视下钻等交互条件。
     * @param dto 包含 dataSourceType、channel、spaceId、dashboardConfig 字段
     * @return 各 queryKey 对应的执行结果或错误信息；部分成功时发现不存在的查询以 errors 返回
     */
    public CustomApiResult<Map<String, Object>> executeAllDashboardQueries(ExecuteAllDashboardQueriesRequest dto) {
        // A missing request or missing dashboardConfig fails at once, before any context swap.
        if (dto == null || dto.getDashboardConfig() == null) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlDashboardConfigRequired", "dashboardConfig不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        Map<String, Object> dashboardConfig = dto.getDashboardConfig();
        // The dashboard id comes from inside the config rather than from a separate request field,
        // and an empty id fails before anything is loaded.
        String dashboardId = DashboardConfigSupport.extractDashboardId(dashboardConfig);
        if (kd.bos.util.StringUtils.isEmpty(dashboardId)) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlDashboardConfigDashboardIdRequired", "dashboardConfig.dashboardId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        // LinkedHashSet keeps the first-seen order of query keys and drops repeats, so each
        // registered query runs at most once and results follow the config's order.
        LinkedHashSet<String> requestedKeys = DashboardConfigSupport.collectQueryKeys(dashboardConfig);

        UserContext previousUserContext = null;
        boolean userContextReplaced = false;
        try {
            ChannelType ch = ChannelType.fromString(dto.getChannel());
            DataSourceType ds = DataSourceType.fromString(dto.getDataSourceType());
            previousUserContext = setIntegratedUserContext();
            userContextReplaced = true;

            // The delegate splits the requested keys into ones registered on this dashboard and
            // ones that are not; the missing ones are reported, not executed.
            Map<String, List<String>> filtered = AiServiceDelegate.filterRegisteredQueryKeys(dashboardId, requestedKeys);
            List<String> validKeys = filtered.get("valid");
            List<String> missingKeys = filtered.get("missing");

            DashboardFileStore fileStore = AiServiceDelegate.getFileStore();
            if (!fileStore.exists(dashboardId)) {
                return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                        String.format(Messages.getMLS("dashboardNotFound", "仪表板不存在: %s", Messages.ProjectName.MSERVICE_ABI), dashboardId));
            }
            // The subject check uses the subjectId stored in the dashboard file, loaded after the
            // existence check so the load has a file to read.
            CustomApiResult<Map<String, Object>> accessCheck = checkSubjectAccess(ds, (String) fileStore.load(dashboardId).get("subjectId"));
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            RecallDomain recallDomain = RecallDomainFactory.create(ds, ch, dbExecutor);

            Map<String, Object> results = new LinkedHashMap<>();
            Map<String, Object> errors = new LinkedHashMap<>();

            // Missing keys go into errors first, so in this insertion-ordered map they come ahead
            // of any execution errors.
            for (String missing : missingKeys) {
                Map<String, Object> err = new HashMap<>();
                err.put("code", "ABI_AI_DASHBOARD_VALIDATE_ERROR");
                err.put("message", String.format(
                        Messages.getMLS("dashboardQueryNotFound", "查询不存在: dashboardId=%s, queryKey=%s", Messages.ProjectName.MSERVICE_ABI),
                        dashboardId, missing));
                errors.put(missing, err);
            }

            // Each key runs in its own try, so one failing query records an error under its key
            // and the loop moves on to the rest. prepare gets null filters and linkage, so no
            // request-level conditions are applied.
            for (String key : validKeys) {
                try {
                    RegisteredQueryExecutor.PreparedQuery prepared = RegisteredQueryExecutor.prepare(
                            fileStore, dashboardId, key, null, null);
                    SqlExecuteParam param = new SqlExecuteParam(prepared.getSubjectId(), prepared.getFinalSql(), dto.getSpaceId());
                    SqlExecuteResponse result = recallDomain.sqlExecute(param);

                    Map<String, Object> single = new HashMap<>();
                    single.put("rowCount", result.getRowCount());
                    single.put("data", result.getData());
                    // The delegate receives the map after it is filled and may shorten its data
                    // entry in place; rowCount was set beforehand from the result.
                    AiServiceDelegate.truncateDataRows(single);
                    results.put(key, single);
                } catch (DirectSqlValidationException ex) {
                    Map<String, Object> err = new HashMap<>();
                    err.put("code", "ABI_AI_DASHBOARD_VALIDATE_ERROR");
                    err.put("message", ex.getMessage());
                    errors.put(key, err);
                } catch (Exception ex) {
                    Map<String, Object> err = new HashMap<>();
                    err.put("code", "ABI_AI_DASHBOARD_EXECUTE_ERROR");
                    err.put("message", ex.getMessage());
                    errors.put(key, err);
                }
            }

            // The call returns success whenever the loop is reached, even if every query failed;
            // callers must read the errors map. The keys come out in the order dashboardId,
            // results, errors.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("dashboardId", dashboardId);
            response.put("results", results);
            response.put("errors", errors);
            return CustomApiResult.success(response);
        } catch (Exception ex) {
            // This outer catch handles failures outside the per-key loop, such as parsing, key
            // filtering, loading the dashboard file or building the recall domain.
            return CustomApiResult.fail("ABI_AI_DASHBOARD_EXECUTE_ERROR", ex.getMessage());
        } finally {
            if (userContextReplaced) {
                restoreUserContext(previousUserContext);
            }
        }
    }

    /**
     * 试运行预注册查询，用于校验筛选参数、联动字段是否与注册查询一致。
     */
    public CustomApiResult<Map<String, Object>> previewRegisteredQuery(String dashboardId, String queryKey,
                                                                       String filters, String linkage) {
        // No context swap happens here, but the context captured at entry is restored in finally,
        // so any context the delegate sets while previewing is reverted once the call ends.
        if (kd.bos.util.StringUtils.isEmpty(dashboardId)) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlDashboardIdRequired", "dashboardId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(queryKey)) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlQueryKeyRequired", "queryKey不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        UserContext previousUserContext = UserContext.getCurrent();
        try {
            Map<String, Object> response = AiServiceDelegate.previewRegisteredQuery(dashboardId, queryKey, filters, linkage);
            return CustomApiResult.success(response);
        } catch (DirectSqlValidationException ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_VALIDATE_ERROR", ex.getMessage());
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_DASHBOARD_PREVIEW_ERROR", ex.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }

    /**
     * 保存字段AI配置（字段语义与同义词）
     * 根据subjectId+tableName定位表配置，支持更新字段语义、同义词和维度成员同义词
     * @param dto 请求体
     * @return 结果Map（包含subjectId、tableId、fieldId等信息）
     */
    public CustomApiResult<Map<String, Object>> saveFieldAiConfig(SaveFieldAiConfigRequest dto) {
        // The request body is checked first because the DC check below reads its fields.
        if (dto == null) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_PARAM_ERROR",
                    Messages.getMLS("aiCtrlRequestBodyRequired", "请求体不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        // Writes are refused for the DC data source and also whenever a non-empty spaceId is
        // given, and this check runs before the subject, table and field ids are validated.
        if (isDataCloudWriteback(dto.getDataSourceType(), dto.getSpaceId())) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_DC_NOT_SUPPORTED",
                    Messages.getMLS("aiCtrlDcWritebackNotSupported",
                            "DataCloud（DC）数据源暂不支持字段语义、同义词与计算字段回写",
                            Messages.ProjectName.MSERVICE_ABI));
        }

        if (kd.bos.util.StringUtils.isEmpty(dto.getSubjectId())) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_PARAM_ERROR",
                    Messages.getMLS("aiCtrlSubjectIdRequired", "subjectId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getTableName())) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_PARAM_ERROR",
                    Messages.getMLS("aiCtrlTableNameRequired", "tableName不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getFieldName())) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_PARAM_ERROR",
                    Messages.getMLS("aiCtrlFieldNameRequired", "fieldName不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());

            // The data source is parsed after the context swap, so a parse failure lands in the
            // catch below as SAVE_ERROR and the context is still restored.
            DataSourceType ds = DataSourceType.fromString(dto.getDataSourceType());
            CustomApiResult<Map<String, Object>> accessCheck = checkSubjectAccess(ds, dto.getSubjectId());
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            MetadataDao metadataDao = new MetadataDao(dbExecutor);
            // The table is found by subject id and table name, and its tableId keys the AI
            // configuration lookup below.
            Map<String, String> tableConfig = metadataDao.findTableConfig(dto.getSubjectId(), dto.getTableName(), null);
            if (tableConfig == null) {
                return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_NOT_FOUND",
                        String.format(Messages.getMLS("aiCtrlTableNotFound", "未找到表: tableName=%s", Messages.ProjectName.MSERVICE_ABI), dto.getTableName()));
            }

            String tableId = tableConfig.get("tableId");

            AiTableConfigDomain aiTableConfig = AiTableConfigDomain.getInstance(dbExecutor);
            List<TableConfigVO> existingConfigs = aiTableConfig.findBySubjectConfigIdAndTableId(dto.getSubjectId(), tableId);
            if (existingConfigs != null && !existingConfigs.isEmpty()) {
                boolean fieldFound = false;
                // The requested field name is used as the field id as-is, and matching below is
                // exact, case-sensitive string equality.
                String fieldId = dto.getFieldName();

                String oldBizSemantic = null;
                String oldSynonymsJson = null;
                String newBizSemantic = null;
                String newSynonymsJson = null;
                SynonymMergeResult synonymMergeResult = null;
                String oldDimMemberSynonymsJson = null;
                String newDimMemberSynonymsJson = null;
                SynonymMergeResult dimMemberMergeResult = null;

                // The search ends at the first matching field across all configs; a field id that
                // appears in more than one config is updated only in the first.
                for (TableConfigVO tableConfigVO : existingConfigs) {
                    List<BaseFieldConfigVO> fields = tableConfigVO.getFields();
                    if (fields == null) continue;

                    for (BaseFieldConfigVO field : fields) {
                        if (fieldId.equals(field.getFieldId())) {
                            // The old values are turned into JSON strings before anything changes,
                            // because the merges below mutate the same synonym list and map in
                            // place.
                            oldBizSemantic = field.getBizSemantic();
                            oldSynonymsJson = toLogJson(field.getSynonyms());

                            // An empty or null businessSemantic keeps the existing value rather
                            // than clearing it.
                            if (!kd.bos.util.StringUtils.isEmpty(dto.getBusinessSemantic())) {
                                field.setBizSemantic(dto.getBusinessSemantic());
                            }

                            // convertDtoSynonyms never returns null, so the null check is only a
                            // guard; merging happens only when at least one synonym entry was
                            // sent.
                            List<SynonymWordVO> incomingSynonyms = convertDtoSynonyms(dto.getSynonyms());
                            if (incomingSynonyms != null && !incomingSynonyms.isEmpty()) {
                                synonymMergeResult = mergeSynonyms(field, incomingSynonyms);
                            }

                            List<SaveFieldAiConfigRequest.SynonymEntry> incomingDimMembers = dto.getDimMemberSynonyms();
                            if (incomingDimMembers != null && !incomingDimMembers.isEmpty()) {
                                // Dimension-member synonyms exist only on text fields. This early
                                // return comes before update, so the semantic and synonym changes
                                // already made in memory above are not written.
                                if (!(field instanceof TextFieldConfigVO)) {
                                    return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_PARAM_ERROR",
                                            String.format(Messages.getMLS("aiCtrlFieldNotSupportDimSynonym",
                                                    "字段不支持维度成员同义词: fieldId=%s",
                                                    Messages.ProjectName.MSERVICE_ABI), fieldId));
                                }
                                TextFieldConfigVO textField = (TextFieldConfigVO) field;
                                oldDimMemberSynonymsJson = toLogJson(textField.getDimMemberSynonyms());
                                dimMemberMergeResult = mergeDimMemberSynonyms(textField, incomingDimMembers);
                                newDimMemberSynonymsJson = toLogJson(textField.getDimMemberSynonyms());
                            }

                            newBizSemantic = field.getBizSemantic();
                            newSynonymsJson = toLogJson(field.getSynonyms());
                            fieldFound = true;
                            break;
                        }
                    }
                    if (fieldFound) break;
                }

                if (!fieldFound) {
                    return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_NOT_FOUND",
                            String.format(Messages.getMLS("aiCtrlFieldAiConfigNotFound", "未找到字段AI配置: fieldId=%s", Messages.ProjectName.MSERVICE_ABI), fieldId));
                }

                // update writes back the whole list of configs, not just the changed field, and
                // the change is logged only after update returns.
                aiTableConfig.update(existingConfigs);
                logFieldAiConfigChange(dto, tableId, fieldId, oldBizSemantic, oldSynonymsJson,
                        newBizSemantic, newSynonymsJson,
                        oldDimMemberSynonymsJson, newDimMemberSynonymsJson);

                Map<String, Object> response = new HashMap<>();
                response.put("subjectId", dto.getSubjectId());
                response.put("tableId", tableId);
                response.put("fieldId", fieldId);
                response.put("tableName", dto.getTableName());
                response.put("fieldName", dto.getFieldName());
                response.put("success", true);
                // Each merge summary is added only when that kind of synonym was supplied, so the
                // keys are absent rather than empty otherwise.
                if (synonymMergeResult != null) {
                    response.put("synonymMerge", synonymMergeResult.toResponseMap());
                }
                if (dimMemberMergeResult != null) {
                    response.put("dimMemberSynonymMerge", dimMemberMergeResult.toResponseMap());
                }
                return CustomApiResult.success(response);
            } else {
                // Table configs that exist but hold no AI configuration for this subject and table
                // are reported as not found rather than created.
                return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_NOT_FOUND",
                        String.format(Messages.getMLS("aiCtrlTableAiConfigNotFound", "未找到表AI配置: subjectId=%s, tableId=%s", Messages.ProjectName.MSERVICE_ABI), dto.getSubjectId(), tableId));
            }
        } catch (Exception e) {
            return CustomApiResult.fail("ABI_AI_FIELD_CONFIG_SAVE_ERROR", e.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }

    /**
     * 获取字段语义（查询字段是否存在已有的业务含义）
     * @param subjectId 主题ID
     * @param tableName 表名
     * @param fieldName 字段名
     * @return 结果Map（包含exists、bizSemantic字段）
     */
    public CustomApiResult<Map<String, Object>> getFieldBizSemantic(String subjectId, String tableName, String fieldName) {
        // Looks up a field's stored business semantic and reports whether one exists. All three
        // identifiers are required, and the lookup runs under an integrated user context that
        // finally restores. Field matching uses the field name as the field id, as in
        // saveFieldAiConfig.
        if (kd.bos.util.StringUtils.isEmpty(subjectId) || kd.bos.util.StringUtils.isEmpty(tableName)
                || kd.bos.util.StringUtils.isEmpty(fieldName)) {
            return CustomApiResult.fail("ABI_PARAM_ERROR",
                    Messages.getMLS("aiCtrlSubjectTableFieldRequired", "subjectId、tableName、fieldName均不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            MetadataDao metadataDao = new MetadataDao(dbExecutor);
            Map<String, String> tableConfig = metadataDao.findTableConfig(subjectId, tableName, null);
            if (tableConfig == null) {
                return CustomApiResult.fail("ABI_NOT_FOUND",
                        String.format(Messages.getMLS("aiCtrlTableNotFound", "未找到表: tableName=%s", Messages.ProjectName.MSERVICE_ABI), tableName));
            }

            String tableId = tableConfig.get("tableId");

            String fieldId = fieldName;

            AiTableConfigDomain aiTableConfig = AiTableConfigDomain.getInstance(dbExecutor);
            List<TableConfigVO> existingConfigs = aiTableConfig.findBySubjectConfigIdAndTableId(subjectId, tableId);

            // The outer loop stops only once a non-null semantic is found; if a config's matching
            // field has a null semantic, later configs are still searched.
            String bizSemantic = null;
            if (existingConfigs != null) {
                for (TableConfigVO tableConfigVO : existingConfigs) {
                    List<BaseFieldConfigVO> fields = tableConfigVO.getFields();
                    if (fields == null) continue;

                    for (BaseFieldConfigVO field : fields) {
                        if (fieldId.equals(field.getFieldId())) {
                            bizSemantic = field.getBizSemantic();
                            break;
                        }
                    }
                    if (bizSemantic != null) break;
                }
            }

            Map<String, Object> response = new HashMap<>();
            // exists is false for both null and empty semantics, and in that case the bizSemantic
            // key is left out of the response.
            boolean hasSemantic = !kd.bos.util.StringUtils.isEmpty(bizSemantic);
            response.put("exists", hasSemantic);
            if (hasSemantic) {
                response.put("bizSemantic", bizSemantic);
            }
            return CustomApiResult.success(response);

        } catch (Exception e) {
            return CustomApiResult.fail("ABI_GET_FIELD_SEMANTIC_ERROR", e.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }

    /**
     * 保存计算字段，同时定义业务描述 + 写入NUMERIC字段配置（重名时自动追加序号）
     * @param dto 请求体
     * @return 结果Map（包含最终使用的calcFieldName）
     */
    public CustomApiResult<Map<String, Object>> saveCalcField(SaveCalcFieldRequest dto) {
        if (dto == null) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlRequestBodyRequired", "请求体不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        // The same DC and spaceId refusal applies as in saveFieldAiConfig, before required fields
        // are checked.
        if (isDataCloudWriteback(dto.getDataSourceType(), dto.getSpaceId())) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_DC_NOT_SUPPORTED",
                    Messages.getMLS("aiCtrlDcWritebackNotSupported",
                            "DataCloud（DC）数据源暂不支持字段语义、同义词与计算字段回写",
                            Messages.ProjectName.MSERVICE_ABI));
        }

        if (kd.bos.util.StringUtils.isEmpty(dto.getSubjectId())) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlSubjectIdRequired", "subjectId不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getTableName())) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlTableNameRequired", "tableName不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getCalcFieldName())) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlCalcFieldNameRequired", "calcFieldName不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        if (kd.bos.util.StringUtils.isEmpty(dto.getBizDesc())) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_PARAM_ERROR",
                    Messages.getMLS("aiCtrlBizDescRequired", "bizDesc不能为空", Messages.ProjectName.MSERVICE_ABI));
        }

        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());
            DataSourceType ds = DataSourceType.fromString(dto.getDataSourceType());
            CustomApiResult<Map<String, Object>> accessCheck = checkSubjectAccess(ds, dto.getSubjectId());
            if (accessCheck != null) return accessCheck;

            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            MetadataDao metadataDao = new MetadataDao(dbExecutor);
            Map<String, String> tableConfig = metadataDao.findTableConfig(dto.getSubjectId(), dto.getTableName(), null);
            if (tableConfig == null) {
                return CustomApiResult.fail("ABI_AI_CALC_FIELD_NOT_FOUND",
                        String.format(Messages.getMLS("aiCtrlTableNotFound", "未找到表: tableName=%s", Messages.ProjectName.MSERVICE_ABI), dto.getTableName()));
            }

            String tableId = tableConfig.get("tableId");

            CalcFieldDaoImpl calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
            // Names are collected from every calculated field already on the table, and they drive
            // the suffix search below.
            List<CalcField> existingCalcFields = calcFieldDao.queryByResourceId(tableId);
            Set<String> existingNames = new HashSet<>();
            for (CalcField cf : existingCalcFields) {
                existingNames.add(cf.getName());
            }

            // The base name is kept when free; otherwise the lowest free numeric suffix is
            // appended. With "profit" and "profit_1" taken, the result is "profit_2". Suffix
            // candidates are always built from the requested name, never from an earlier
            // candidate.
            String finalName = dto.getCalcFieldName();
            if (existingNames.contains(finalName)) {
                int suffix = 1;
                while (existingNames.contains(dto.getCalcFieldName() + "_" + suffix)) {
                    suffix++;
                }
                finalName = dto.getCalcFieldName() + "_" + suffix;
            }

            // The new calculated field is always numeric, with an empty formula and sub-table
            // name; its two timestamps come from two separate Date calls.
            CalcField calcField = new CalcField();
            calcField.setTableId(tableId);
            calcField.setSubTableName("");
            calcField.setName(finalName);
            calcField.setType(DesigningDataType.NUMBER);
            calcField.setFormula("");
            calcField.setBizDesc(dto.getBizDesc());
            calcField.setCreateTime(new java.util.Date());
            calcField.setModifiedTime(new java.util.Date());

            // The calculated field is stored before the AI config is touched. If the table has no
            // AI config, no numeric field entry is written, yet the call still reports success
            // with the calculated field saved.
            calcFieldDao.addCalcField(tableId, calcField);

            AiTableConfigDomain aiTableConfig = AiTableConfigDomain.getInstance(dbExecutor);
            List<TableConfigVO> existingConfigs = aiTableConfig.findBySubjectConfigIdAndTableId(dto.getSubjectId(), tableId);

            SynonymMergeResult synonymMergeResult = null;
            if (existingConfigs != null && !existingConfigs.isEmpty()) {
                // The loop breaks after its first pass, so the numeric entry is added only to the
                // first config in the list.
                for (TableConfigVO tableConfigVO : existingConfigs) {
                    List<BaseFieldConfigVO> fields = tableConfigVO.getFields();
                    if (fields == null) {
                        fields = new ArrayList<>();
                        tableConfigVO.setFields(fields);
                    }

                    // The AI config entry is keyed by the final, possibly suffixed name, so it
                    // matches the stored calculated field.
                    NumericFieldConfigVO numericField = new NumericFieldConfigVO();
                    numericField.setSubjectId(dto.getSubjectId());
                    numericField.setTableId(tableId);
                    numericField.setFieldId(finalName);
                    numericField.setFieldType(FieldType.NUMERIC);
                    numericField.setEnabled(true);

                    if (!kd.bos.util.StringUtils.isEmpty(dto.getBusinessSemantic())) {
                        numericField.setBizSemantic(dto.getBusinessSemantic());
                    }

                    List<SynonymWordVO> incomingSynonyms = convertDtoSynonyms(dto.getSynonyms());
                    if (incomingSynonyms != null && !incomingSynonyms.isEmpty()) {
                        // The field starts with no synonyms, so every valid entry is recorded as
                        // an added standard word; a repeated standard word within the request
                        // merges into the first one and shows up as appended or skipped items.
                        synonymMergeResult = mergeSynonyms(numericField, incomingSynonyms);
                    }

                    fields.add(numericField);
                    break;
                }
                aiTableConfig.update(existingConfigs);
            }

            Map<String, Object> response = new HashMap<>();
            response.put("subjectId", dto.getSubjectId());
            response.put("tableId", tableId);
            response.put("tableName", dto.getTableName());
            response.put("calcFieldName", finalName);
            response.put("bizDesc", dto.getBizDesc());
            // businessSemantic is echoed only when it was supplied, matching the condition under
            // which it was stored.
            if (!kd.bos.util.StringUtils.isEmpty(dto.getBusinessSemantic())) {
                response.put("businessSemantic", dto.getBusinessSemantic());
            }
            if (synonymMergeResult != null) {
                response.put("synonymMerge", synonymMergeResult.toResponseMap());
            }
            response.put("success", true);
            return CustomApiResult.success(response);
        } catch (Exception e) {
            return CustomApiResult.fail("ABI_AI_CALC_FIELD_SAVE_ERROR", e.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }

    /**
     * Converts request synonym entries into config objects, giving an empty list for null or empty
     * input. Every string becomes an item, including nulls, which mergeSynonyms later counts as
     * invalid when a standard word already exists.
     */
    private List<SynonymWordVO> convertDtoSynonyms(List<SaveFieldAiConfigRequest.SynonymEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return new ArrayList<>();
        }
        List<SynonymWordVO> result = new ArrayList<>(entries.size());
        for (SaveFieldAiConfigRequest.SynonymEntry entry : entries) {
            SynonymWordVO word = new SynonymWordVO();
            word.setStandardWord(entry.getStandardWord());
            List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO> items = new ArrayList<>();
            if (entry.getSynonymItems() != null) {
                for (String s : entry.getSynonymItems()) {
                    com.kingdee.abi.ai.config.model.vo.SynonymItemVO item = new com.kingdee.abi.ai.config.model.vo.SynonymItemVO();
                    item.setSynonymWord(s);
                    items.add(item);
                }
            }
            word.setSynonymItems(items);
            result.add(word);
        }
        return result;
    }

    /**
     * Merges incoming synonyms into the field's list in place, keyed by standard word. Unknown
     * words are added whole; for known words, only unseen items are appended and the rest are
     * skipped. Example: existing revenue=[sales], incoming revenue=[sales, turnover] and
     * cost=[expense] gives appended revenue=[turnover], skipped revenue=[sales] and added
     * cost=[expense].
     */
    private SynonymMergeResult mergeSynonyms(BaseFieldConfigVO field, List<SynonymWordVO> incomingSynonyms) {
        SynonymMergeResult result = new SynonymMergeResult();
        List<SynonymWordVO> existing = field.getSynonyms();
        if (existing == null) {
            existing = new ArrayList<>();
        }
        // The index is insertion-ordered; if the stored list repeats a standard word, the later
        // one wins in the index and receives the merges.
        Map<String, SynonymWordVO> existingByWord = new LinkedHashMap<>();
        for (SynonymWordVO word : existing) {
            if (word != null && word.getStandardWord() != null) {
                existingByWord.put(word.getStandardWord(), word);
            }
        }
        for (SynonymWordVO incoming : incomingSynonyms) {
            // Entries with no standard word cannot be matched or added, so they are only counted.
            if (incoming == null || incoming.getStandardWord() == null) {
                result.ignoredInvalidEntryCount++;
                continue;
            }
            String standardWord = incoming.getStandardWord();
            SynonymWordVO matched = existingByWord.get(standardWord);
            if (matched == null) {
                // A new word is stored as the incoming object itself, including any null items it
                // carries, while addedItems lists only the non-null words. The index is updated so
                // a repeat later in the same request merges into it.
                existing.add(incoming);
                existingByWord.put(standardWord, incoming);
                List<String> addedItems = new ArrayList<>();
                if (incoming.getSynonymItems() != null) {
                    for (com.kingdee.abi.ai.config.model.vo.SynonymItemVO item : incoming.getSynonymItems()) {
                        if (item != null && item.getSynonymWord() != null) {
                            addedItems.add(item.getSynonymWord());
                        }
                    }
                }
                result.addedStandardWords.add(new SynonymStandardWordEntry(standardWord, addedItems));
                continue;
            }
            List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO> matchedItems = matched.getSynonymItems();
            if (matchedItems == null) {
                matchedItems = new ArrayList<>();
                matched.setSynonymItems(matchedItems);
            }
            // The set grows as items are appended, so a word repeated inside one incoming entry is
            // appended once and then skipped: [turnover, turnover] yields one appended and one
            // skipped.
            Set<String> existingItemWords = new HashSet<>();
            for (com.kingdee.abi.ai.config.model.vo.SynonymItemVO item : matchedItems) {
                if (item != null && item.getSynonymWord() != null) {
                    existingItemWords.add(item.getSynonymWord());
                }
            }
            List<String> appendedItems = new ArrayList<>();
            List<String> skippedItems = new ArrayList<>();
            List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO> incomingItems = incoming.getSynonymItems();
            if (incomingItems != null) {
                for (com.kingdee.abi.ai.config.model.vo.SynonymItemVO incomingItem : incomingItems) {
                    if (incomingItem == null || incomingItem.getSynonymWord() == null) {
                        result.ignoredInvalidEntryCount++;
                        continue;
                    }
                    String itemWord = incomingItem.getSynonymWord();
                    if (existingItemWords.contains(itemWord)) {
                        skippedItems.add(itemWord);
                        continue;
                    }
                    matchedItems.add(incomingItem);
                    existingItemWords.add(itemWord);
                    appendedItems.add(itemWord);
                }
            }
            if (!appendedItems.isEmpty()) {
                result.appendedSynonymItems.add(new SynonymStandardWordEntry(standardWord, appendedItems));
            }
            if (!skippedItems.isEmpty()) {
                result.skippedDuplicateSynonymItems.add(new SynonymStandardWordEntry(standardWord, skippedItems));
            }
        }
        // Writing the list back matters when the field had no list and a fresh one was created
        // above.
        field.setSynonyms(existing);
        return result;
    }

    /**
     * Does the same merge for a text field's map from standard word to member items, working from
     * raw strings. Unlike mergeSynonyms, a null item string is counted as invalid even when the
     * standard word is new, and new words get freshly built item objects. The map is set back on
     * the field at the end, which covers a field that had none.
     */
    private SynonymMergeResult mergeDimMemberSynonyms(TextFieldConfigVO field, List<SaveFieldAiConfigRequest.SynonymEntry> incomingEntries) {
        SynonymMergeResult result = new SynonymMergeResult();
        Map<String, List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO>> existing = field.getDimMemberSynonyms();
        if (existing == null) {
            existing = new LinkedHashMap<>();
        }
        for (SaveFieldAiConfigRequest.SynonymEntry incoming : incomingEntries) {
            if (incoming == null || incoming.getStandardWord() == null) {
                result.ignoredInvalidEntryCount++;
                continue;
            }
            String standardWord = incoming.getStandardWord();
            List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO> matchedItems = existing.get(standardWord);
            if (matchedItems == null) {
                List<com.kingdee.abi.ai.config.model.vo.SynonymItemVO> newItems = new ArrayList<>();
                List<String> addedItems = new ArrayList<>();
                if (incoming.getSynonymItems() != null) {
                    for (String s : incoming.getSynonymItems()) {
                        if (s == null) {
                            result.ignoredInvalidEntryCount++;
                            continue;
                        }
                        com.kingdee.abi.ai.config.model.vo.SynonymItemVO item = new com.kingdee.abi.ai.config.model.vo.SynonymItemVO();
                        item.setSynonymWord(s);
                        newItems.add(item);
                        addedItems.add(s);
                    }
                }
                // The new item list is stored even when every incoming string was null, so a
                // standard word can be added with no items.
                existing.put(standardWord, newItems);
                result.addedStandardWords.add(new SynonymStandardWordEntry(standardWord, addedItems));
                continue;
            }
            Set<String> existingItemWords = new HashSet<>();
            for (com.kingdee.abi.ai.config.model.vo.SynonymItemVO item : matchedItems) {
                if (item != null && item.getSynonymWord() != null) {
                    existingItemWords.add(item.getSynonymWord());
                }
            }
            List<String> appendedItems = new ArrayList<>();
            List<String> skippedItems = new ArrayList<>();
            if (incoming.getSynonymItems() != null) {
                for (String itemWord : incoming.getSynonymItems()) {
                    if (itemWord == null) {
                        result.ignoredInvalidEntryCount++;
                        continue;
                    }
                    if (existingItemWords.contains(itemWord)) {
                        skippedItems.add(itemWord);
                        continue;
                    }
                    com.kingdee.abi.ai.config.model.vo.SynonymItemVO item = new com.kingdee.abi.ai.config.model.vo.SynonymItemVO();
                    item.setSynonymWord(itemWord);
                    matchedItems.add(item);
                    existingItemWords.add(itemWord);
                    appendedItems.add(itemWord);
                }
            }
            if (!appendedItems.isEmpty()) {
                result.appendedSynonymItems.add(new SynonymStandardWordEntry(standardWord, appendedItems));
            }
            if (!skippedItems.isEmpty()) {
                result.skippedDuplicateSynonymItems.add(new SynonymStandardWordEntry(standardWord, skippedItems));
            }
        }
        field.setDimMemberSynonyms(existing);
        return result;
    }

    /**
     * Collects one merge's outcome in four buckets and turns them into the response shape: three
     * entry lists plus a summary of counts. Example: one new word with two items, one appended
     * item and one skipped item give addedStandardWordCount 1, addedStandardWordItemCount 2,
     * appendedSynonymItemCount 1 and skippedDuplicateSynonymItemCount 1.
     */
    private static class SynonymMergeResult {
        List<SynonymStandardWordEntry> addedStandardWords = new ArrayList<>();
        List<SynonymStandardWordEntry> appendedSynonymItems = new ArrayList<>();
        List<SynonymStandardWordEntry> skippedDuplicateSynonymItems = new ArrayList<>();
        int ignoredInvalidEntryCount = 0;

        /**
         * Insertion-ordered maps keep a fixed key order in the serialized response, with the
         * summary last.
         */
        Map<String, Object> toResponseMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("addedStandardWords", entriesToList(addedStandardWords));
            map.put("appendedSynonymItems", entriesToList(appendedSynonymItems));
            map.put("skippedDuplicateSynonymItems", entriesToList(skippedDuplicateSynonymItems));
            int appendedItemCount = countItems(appendedSynonymItems);
            int skippedItemCount = countItems(skippedDuplicateSynonymItems);
            int addedStandardWordItemCount = countItems(addedStandardWords);
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("addedStandardWordCount", addedStandardWords.size());
            summary.put("addedStandardWordItemCount", addedStandardWordItemCount);
            summary.put("appendedSynonymItemCount", appendedItemCount);
            summary.put("skippedDuplicateSynonymItemCount", skippedItemCount);
            summary.put("ignoredInvalidEntryCount", ignoredInvalidEntryCount);
            map.put("summary", summary);
            return map;
        }

        private static List<Map<String, Object>> entriesToList(List<SynonymStandardWordEntry> entries) {
            List<Map<String, Object>> list = new ArrayList<>(entries.size());
            for (SynonymStandardWordEntry entry : entries) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("standardWord", entry.standardWord);
                m.put("synonymItems", entry.synonymItems);
                list.add(m);
            }
            return list;
        }

        /**
         * Sums item-list sizes across entries, so the counts reflect individual synonym words
         * rather than standard words.
         */
        private static int countItems(List<SynonymStandardWordEntry> entries) {
            int total = 0;
            for (SynonymStandardWordEntry entry : entries) {
                total += entry.synonymItems.size();
            }
            return total;
        }
    }

    /**
     * Pairs a standard word with the item words reported for it; the list is stored by reference,
     * not copied.
     */
    private static class SynonymStandardWordEntry {
        final String standardWord;
        final List<String> synonymItems;

        SynonymStandardWordEntry(String standardWord, List<String> synonymItems) {
            this.standardWord = standardWord;
            this.synonymItems = synonymItems;
        }
    }

    /**
     * 获取主题列表（可分页）
     * @param page 页码，为空或小于1时取1
     * @param pageSize 每页条数，为空或小于1时取10
     * @param keyword 搜索关键字
     * @return 主题分页结果
     */
    public CustomApiResult<Map<String, Object>> getSubjectList(Integer page, Integer pageSize,
                                                               String keyword) {
        // A null or non-positive page becomes 1 and a null or non-positive pageSize becomes 10
        // before the query runs; keyword is passed on unchanged.
        if (page == null || page < 1) {
            page = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = 10;
        }
        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());
            IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
            // The chat service is wired by hand with the integrated context just set, the shared
            // executor and the transaction manager before the paged subject query is run.
            ChatService chatService = new ChatService();
            chatService.setUserContext(UserContext.getCurrent());
            chatService.setDBExecutor(dbExecutor);
            chatService.setTx(TransactionManagementImpl.getInstance());

            Map<String, Object> result = chatService.getAllSubjectByPage(page, pageSize, keyword);
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            return CustomApiResult.fail("ABI_AI_TOPIC_LIST_ERROR", ex.getMessage());
        } finally {
            restoreUserContext(previousUserContext);
        }
    }


    /**
     * Trims entries, drops null and blank ones, and removes repeats while keeping first-seen
     * order: [" a", "a ", null, "", "b"] becomes ["a", "b"]. Never returns null.
     */
    private List<String> normalizeStringList(List<String> value) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (String item : value) {
            if (item == null) {
                continue;
            }
            String text = item.trim();
            if (!text.isEmpty() && !result.contains(text)) {
                result.add(text);
            }
        }
        return result;
    }

    /**
     * Installs an integrated context and returns the one it replaced. If installing throws, the
     * previous context is put back before rethrowing, which is why callers set their flag only
     * after this returns.
     */
    private UserContext setIntegratedUserContext() {
        UserContext previousUserContext = UserContext.getCurrent();
        try {
            UserContext.setCurrent(new IntegratedUserContext());
            return previousUserContext;
        } catch (RuntimeException | Error ex) {
            restoreUserContext(previousUserContext);
            throw ex;
        }
    }

    /**
     * A null previous context means the thread had none, so the context is removed instead of
     * being set to null, leaving the thread as it was found.
     */
    private void restoreUserContext(UserContext previousUserContext) {
        if (previousUserContext == null) {
            UserContext.remove();
        } else {
            UserContext.setCurrent(previousUserContext);
        }
    }

    /**
     * Builds an error message from the exception and the deepest cause in its chain. A blank outer
     * message gives way to the root's message, or to toString when that is null too. "query
     * failed" caused by "timeout" gives "query failed; rootCause=timeout", while an outer message
     * that already contains the root's text is returned alone.
     */
    private String rootCauseMessage(Exception ex) {
        if (ex == null) {
            return "";
        }
        Throwable root = ex;
        // The loop stops at a cause that refers to itself, so a direct self-cycle does not spin
        // forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = ex.getMessage();
        String rootMessage = root.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return rootMessage == null ? ex.toString() : rootMessage;
        }
        if (root != ex && rootMessage != null && !rootMessage.trim().isEmpty() && !message.contains(rootMessage)) {
            return message + "; rootCause=" + rootMessage;
        }
        return message;
    }

    /**
     * Writes one info log line holding the operator, request ids and before/after snapshots of the
     * semantic and both synonym kinds. The operator comes from the context current at call time,
     * which in saveFieldAiConfig is the integrated context; without a context it is "unknown".
     */
    private void logFieldAiConfigChange(SaveFieldAiConfigRequest dto, String tableId, String fieldId,
                                        String oldBizSemantic, String oldSynonymsJson,
                                        String newBizSemantic, String newSynonymsJson,
                                        String oldDimMemberSynonymsJson, String newDimMemberSynonymsJson) {
        UserContext currentUser = UserContext.getCurrent();
        String operatorId = currentUser != null ? currentUser.getUserId() : "unknown";

        Map<String, Object> changeLog = new HashMap<>();
        changeLog.put("operator", operatorId);
        changeLog.put("sessionId", dto.getSessionId());
        changeLog.put("action", "saveFieldAiConfig");
        changeLog.put("subjectId", dto.getSubjectId());
        changeLog.put("tableName", dto.getTableName());
        changeLog.put("fieldName", dto.getFieldName());
        changeLog.put("tableId", tableId);
        changeLog.put("fieldId", fieldId);

        Map<String, Object> before = new HashMap<>();
        before.put("bizSemantic", oldBizSemantic);
        before.put("synonyms", oldSynonymsJson);
        before.put("dimMemberSynonyms", oldDimMemberSynonymsJson);
        changeLog.put("before", before);

        Map<String, Object> after = new HashMap<>();
        after.put("bizSemantic", newBizSemantic);
        after.put("synonyms", newSynonymsJson);
        after.put("dimMemberSynonyms", newDimMemberSynonymsJson);
        changeLog.put("after", after);

        LogUtil.info("ABI-AI-FIELD-CONFIG-CHANGE " + toLogJson(changeLog));
    }

    /**
     * True when the data source parses to DC or a non-empty spaceId is present; for example, an
     * ABI source with any spaceId still counts as a DC write-back and is refused.
     */
    private boolean isDataCloudWriteback(String dataSourceType, String spaceId) {
        if (DataSourceType.fromString(dataSourceType) == DataSourceType.DC) {
            return true;
        }
        return !kd.bos.util.StringUtils.isEmpty(spaceId);
    }

    /**
     * A null value becomes the text "null", and if JSON encoding throws, String.valueOf is used
     * instead, so building a log snapshot does not fail the save.
     */
    private String toLogJson(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            return JsonUtil.encodeToString(value);
        } catch (Exception ex) {
            return String.valueOf(value);
        }
    }

    /**
     * Runs the session check first and the subject check only if it passes, so one failure result
     * is returned at most. The generic return type lets the same failure be typed to any caller's
     * result.
     */
    private <T> CustomApiResult<T> checkOpenApiAccess(ChannelType ch, String sessionId, DataSourceType ds, String subjectId) {
        CustomApiResult<T> sessionCheck = checkSessionAccess(ch, sessionId);
        if (sessionCheck != null) return sessionCheck;
        return checkSubjectAccess(ds, subjectId);
    }

    private <T> CustomApiResult<T> checkSessionAccess(ChannelType ch, String sessionId) {
        // Channels other than ABI skip session validation entirely; for ABI, the session must
        // exist as a harness session of the current user.
        if (ch != ChannelType.ABI) return null;
        IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
        HarnessSessionDomain sessionDomain = new HarnessSessionDomain();
        sessionDomain.setDBExecutor(dbExecutor);
        if (!sessionDomain.existsUserSession(sessionId)) {
            return CustomApiResult.fail("ABI_AI_SESSION_PERMISSION_ERROR", "Invalid sessionId.");
        }
        return null;
    }

    private <T> CustomApiResult<T> checkSubjectAccess(DataSourceType ds, String subjectId) {
        // Data sources other than ABI skip the subject check. For ABI, the user id comes from the
        // current context, null when there is none, and is checked against the subject by the
        // permission domain.
        if (ds != DataSourceType.ABI) return null;
        IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
        SubjectPermissionCheckDomain permissionCheckDomain = new SubjectPermissionCheckDomain(dbExecutor);
        String userId = UserContext.getCurrent() == null ? null : UserContext.getCurrent().getUserId();
        if (!permissionCheckDomain.hasPermission(userId, subjectId)) {
            return CustomApiResult.fail("ABI_AI_SUBJECT_PERMISSION_ERROR",
                    "No subject permission. please check if the subjectId is correct");
        }
        return null;
    }
}
