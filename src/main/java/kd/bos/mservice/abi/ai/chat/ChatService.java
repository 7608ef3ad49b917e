/*
 * Serves the front end of a chat-style data question assistant. Each public byte[] method takes a
 * request parameter map and returns a JSON envelope through ResponseUtil. Most methods catch every
 * exception and return an error envelope with code -1 and a localized message instead of throwing.
 * Subject and topic lists all come from getPermittedEnabledSubjects, which merges subjects
 * reachable through collaboration spaces with subjects authorized per user or role, then keeps
 * only those whose AI query config is enabled. Privacy agreements keep one current record per user
 * and document code, marked "A", and turn older ones into "B". User preferences, feature-guide
 * flags and chart collections use raw SQL on the DB_ROUTE database. The setters must run before
 * any call that builds a domain object from the injected context.
 */
package kd.bos.mservice.abi.ai.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kingdee.abi.ai.config.domain.AiDataQueryConfigDomain;
import com.kingdee.abi.ai.config.model.vo.SubjectConfigVO;
import com.kingdee.abi.ai.config.model.vo.SuggestVO;
import com.kingdee.abi.ai.harness.domain.SubjectPermissionCheckDomain;
import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.ai.recall.enums.RecallQueryType;
import com.kingdee.abi.ai.trace.domain.DataTraceDomain;
import com.kingdee.abi.ai.trace.model.DataTraceInfo;
import com.kingdee.abi.collaborationspace.domain.CollaborationSpaceDomain;
import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBAccessable;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.untrans.ABIConstellationUntrans;
import com.kingdee.abi.data.model.designtime.SourceTableBox;
import com.kingdee.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.kingdee.abi.data.model.designtime.source.DBSource;
import com.kingdee.abi.resource.domain.ResourceDomain;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.resource.model.ResourcePO;
import com.kingdee.abi.resource.model.ResourceType;
import com.kingdee.abi.resource.model.ResourceVO;
import com.kingdee.abi.response.ResponseErrorWrap;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.subject.domain.SubjectDomain;
import com.kingdee.abi.subject.model.SpaceSubjectVO;
import com.kingdee.abi.subject.model.SubjectPO;
import com.kingdee.abi.subject.model.SubjectVO;
import com.kingdee.abi.table.domain.AnalysisTableDomain;
import com.kingdee.abi.table.domain.SourceTableDomain;
import com.kingdee.abi.table.domain.process.SourceTableFixProcessor;
import com.kingdee.abi.util.IntegratedHelper;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.mservice.abi.ai.chat.model.MetricDimensionVO;
import kd.bos.mservice.abi.ai.chat.model.QuestionVO;
import kd.bos.mservice.abi.ai.chat.model.UserTopicVO;
import kd.bos.mservice.abi.ai.common.sse.ABISSEService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The injected user context, transaction manager and DB executor are read each time a domain
 * object is built. Calls that reach subjects, resources, permissions or space names therefore need
 * all three setters to have run first.
 */
public class ChatService implements IUserContextable, IDBAccessable {
    private static final Logger logger = LoggerFactory.getLogger(ChatService.class);
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;

    /**
     * Cached by getSubjectDomain on first use, together with the context, executor and transaction
     * that were set at that moment. Calling a setter later does not rebuild it.
     */
    private SubjectDomain subjectDomain;

    private static final String DC_ROOT_CATALOG = "dc_root_catalog";

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Lazily builds the SubjectDomain. It is not synchronized, so two threads sharing one instance
     * could each build their own copy.
     */
    private SubjectDomain getSubjectDomain() {
        if (subjectDomain == null) {
            subjectDomain = new SubjectDomain(userContext, dbExecutor, tx);
        }
        return subjectDomain;
    }

    /**
     * Every raw SQL statement in this class goes through this route: user-defined settings,
     * feature-guide records, chart collections and the aggregation date lookup. Entity reads and
     * writes through the service helpers do not use it.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("aidb");
    /**
     * Accepted values of the "type" request parameter in doUserDefined. The large-font value is
     * also the ftype stored in t_cbi_userdefined.
     */
    private static final String USER_DEFINED_TYPE_LARGEFONT_MODE = "largefont_mode";
    private static final String USER_DEFINED_TYPE_FEATURE_GUIDE = "feature_guide";
    private static final String EXPORT_PERMISSION = "4730fc9f000004ae";
    private static final String CHATBI_APP_ID = "chatbi";
    private static final String CHATBI_FORM_ID = "chatbi_h5_index";
    /**
     * getFeatureGuide matches this string against ffeaturekey. It holds the same text as
     * USER_DEFINED_TYPE_LARGEFONT_MODE, so only guide records saved under that key change the
     * reported flag.
     */
    private static final String FEATURE_GUIDE_KEY = "largefont_mode";
    /**
     * The agreement entity holds one row per user, document code and signing. The legal document
     * entity holds the documents themselves with their version, url and display order.
     */
    private static final String CHATBI_PRIVACY_AGREEMENT = "chatbi_privacy_agreement";
    private static final String CHATBI_LEGAL_DOCUMENT = "chatbi_legal_document";
    /**
     * Used only to convert loosely typed request values, such as JSON arrays that arrive as lists
     * of maps, into typed Java lists.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Request type names that transQueryTypes maps to recall query kinds.
     */
    private static final String TYPE_NAME_CONFIG = "nameConfig";
    private static final String TYPE_DIMENSION_VALUE = "dimensionValue";

    /**
     * The app id and service name passed to DispatchServiceHelper when getAllSubjectByPage asks
     * for the catalog tree. The third argument of that call is the method name, loadCatalogTree.
     */
    protected static final String APP_ID_DW = "qing_dw";
    protected static final String SERVICE_NAME_DW = "QingDwExternalService";

    /**
     * Reads the user, tenant and organization from the platform RequestContext, not from the
     * injected userContext, and ignores params. Every success envelope in this class has the same
     * shape: data, errorCode "0", message null and status true, wrapped in ResponseSuccessWrap.
     */
    public byte[] getUserInfo(Map<String, Object> params) {
        try {
            RequestContext requestContext = RequestContext.get();
            Map<String, Object> userInfo = new HashMap<>(8);
            userInfo.put("userId", requestContext.getCurrUserId());
            userInfo.put("userName", requestContext.getUserName());
            userInfo.put("tenantId", requestContext.getTenantId());
            userInfo.put("orgId", requestContext.getOrgId());
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", userInfo);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("Query assistant user information failed, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatQueryAssistantFailed", "查询助手信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * The data field is the boolean returned by doUserDefined. An unrecognized or missing type
     * still returns true, so the client cannot tell an ignored request from a saved one.
     */
    public byte[] userDefined(Map<String, Object> params) {
        try {
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", doUserDefined(params));
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("User custom interface operation error, request params: {}, stack: {}", params, e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatServiceException", "服务异常，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Reports whether the current user has agreed to the current version of every current legal
     * document. The optional "codes" parameter is comma-separated and narrows only the document
     * list. Agreements outside that list never count. For example, codes "a,b", current document a
     * at v2 and b at v1, and one agreed record for a at v1 give hadSign false and an update list
     * holding a and b.
     */
    public byte[] checkPrivacyPolicyState(Map<String, Object> params) {
        try {
            String codes =  (String) params.get("codes");
            QFilter docFilter = new QFilter("code", "is not null", null).and(new QFilter("ishistorical", "=", "A"));
            if (StringUtils.isNotEmpty(codes)) {
                docFilter.and(new QFilter("code", "in", codes.split(",")));
            }
            DynamicObjectCollection legalDocuments = QueryServiceHelper.query(CHATBI_LEGAL_DOCUMENT,
                    "name, code, version, url, needuseragree, ishistorical, order", new QFilter[] {docFilter});
            // Loads only the user's current ("A") agreement rows, declined ones included.
            // getMismatchCodes later counts only rows whose privacystatus is "1".
            DynamicObjectCollection agreements = QueryServiceHelper.query(CHATBI_PRIVACY_AGREEMENT, "code, version, privacystatus",
                    new QFilter[] {new QFilter("createrfield", "=", RequestContext.get().getCurrUserId()).and(new QFilter("ishistorical", "=", "A"))});
            Set<String> mismatchCodes = getMismatchCodes(agreements, legalDocuments);
            Map<String, Object> result = new HashMap<>(4);
            result.put("hadSign", mismatchCodes.isEmpty());
            // The update list holds full document entries, sorted by their order field, for the
            // client to present for signing again.
            result.put("update", genMissingPrivacyPolicy(legalDocuments, mismatchCodes));
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", result);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("Failed to query privacy policy sign state, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatQueryPrivacyStateFailed", "查询隐私协议信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Each map in privacyPolicys becomes one new agreement record. If isAgree is missing, unboxing
     * it for doSignPrivacyPolicy throws, and the request ends in the error envelope. A disabled
     * user gets the same error message as a failed save.
     */
    public byte[] signPrivacyPolicy(Map<String, Object> params) {
        try {
            Boolean isAgree =  (Boolean)params.get("isAgree");
            List<Map<String, Object>> privacyPolicys = OBJECT_MAPPER.convertValue(params.get("privacyPolicys"),
                    new TypeReference<List<Map<String, Object>>>(){});
            boolean isSign = doSignPrivacyPolicy(privacyPolicys, isAgree);
            if (isSign) {
                Map<String, Object> responseMap = new HashMap<>(4);
                responseMap.put("data", Collections.emptyMap());
                responseMap.put("errorCode", "0");
                responseMap.put("message", null);
                responseMap.put("status", true);

                return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
            }
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatSignPrivacyFailed", "签署隐私协议失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        } catch (Exception e) {
            logger.error("Failed to sign privacy policy, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatSignPrivacyFailed", "签署隐私协议失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * The SSE endpoint is built from the fully qualified class name of ABISSEService. Renaming or
     * moving that class changes the URL the client receives.
     */
    public byte[] getAppGlobalConfig(Map<String, Object> params) {
        try {
            Map<String, Object> appGlobalConfig = new HashMap<>(4);
            appGlobalConfig.put("AppGlobal_SSE_URL", "/kapi/v2/sse/service?svc=" + ABISSEService.class.getName());
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", appGlobalConfig);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));

        } catch (Exception e) {
            logger.error("Failed to get global config, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetGlobalConfigFailed", "获取全局配置失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Builds the topic cards shown to the user. It takes the permitted, enabled subjects, converts
     * each one, filters by a case-sensitive substring of the name when a keyword is given, and
     * overlays input tips and suggested questions from each subject's AI query config. The sort
     * below runs after that overlay.
     */
    public byte[] getAllUserfulTopic(Map<String, Object> params) {
        try {
            String keyword = (String) params.get("keyword");
            List<SubjectVO> permittedSubjects = getPermittedEnabledSubjects();

            List<UserTopicVO> topicVOList = new ArrayList<>();
            for (SubjectVO subject : permittedSubjects) {
                topicVOList.add(convertToUserTopicVO(subject));
            }

            List<UserTopicVO> resultList = topicVOList;
            if (keyword != null && !keyword.isEmpty()) {
                resultList = topicVOList.stream()
                        .filter(t -> t.getName() != null && t.getName().contains(keyword))
                        .collect(Collectors.toList());
            }

            // Loads the configs again, this time only for the topics that survived the keyword
            // filter, to read their placeholder text and suggestions.
            if (!resultList.isEmpty()) {
                List<String> subjectIds = resultList.stream().map(UserTopicVO::getId).collect(Collectors.toList());
                AiDataQueryConfigDomain configDomain = AiDataQueryConfigDomain.getInstance(dbExecutor);
                List<SubjectConfigVO> configList = configDomain.findBySubjectIds(subjectIds);
                Map<String, SubjectConfigVO> configMap = new HashMap<>();
                for (SubjectConfigVO config : configList) {
                    configMap.put(config.getSubjectId(), config);
                }
                for (UserTopicVO topic : resultList) {
                    SubjectConfigVO config = configMap.get(topic.getId());
                    // A topic whose config is missing keeps the empty input tips and null
                    // questions set by convertToUserTopicVO. A config with no suggestions turns
                    // questions into an empty list instead.
                    if (config != null) {
                        topic.setInputTips(config.getPlaceholder());
                        List<SuggestVO> suggests = config.getSuggests();
                        if (suggests != null && !suggests.isEmpty()) {
                            List<QuestionVO> questions = new ArrayList<>();
                            for (SuggestVO suggest : suggests) {
                                QuestionVO question = new QuestionVO();
                                question.setQuestion(suggest.getContent());
                                // The question order is copied from each suggestion but not sorted
                                // here, so the list keeps the order returned by findBySubjectIds.
                                question.setSeq(suggest.getOrder());
                                questions.add(question);
                            }
                            topic.setQuestions(questions);
                        } else {
                            topic.setQuestions(new ArrayList<>());
                        }
                    }
                }
            }

            // Most recently updated first; topics without an update time go last
            resultList.sort((a, b) -> {
                if (a.getUpdateTime() == null && b.getUpdateTime() == null) return 0;
                if (a.getUpdateTime() == null) return 1;
                if (b.getUpdateTime() == null) return -1;
                return b.getUpdateTime().compareTo(a.getUpdateTime());
            });

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", resultList);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAllUserfulTopic query useful topics failed error", e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatQueryTopicFailed", "查询可用主题失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Pages only the subjects stored in this system, with 1-based pages; page and pageSize must be
     * non-null. For example, 15 matching subjects with page 2 and pageSize 10 give fromIndex 10
     * and toIndex 15, which is 5 rows. Page 3 gives fromIndex 20, at least totalRow, so the rows
     * list is empty while totalRow still reports 15.
     */
    public Map<String, Object> getABISubjectByPage(Integer page, Integer pageSize, String keyword) throws SQLException, AbstractIntegratedException {
        List<SubjectVO> permittedSubjects = getPermittedEnabledSubjects();
        if (keyword != null && !keyword.isEmpty()) {
            permittedSubjects = permittedSubjects.stream()
                    .filter(s -> s.getName() != null && s.getName().contains(keyword))
                    .collect(Collectors.toList());
        }

        int totalRow = permittedSubjects.size();
        int fromIndex = (page - 1) * pageSize;
        List<SubjectVO> pageData;
        if (fromIndex >= totalRow) {
            pageData = Collections.emptyList();
        } else {
            int toIndex = Math.min(fromIndex + pageSize, totalRow);
            // subList is a view over the filtered list. That is harmless here because each row is
            // copied into a fresh map below.
            pageData = permittedSubjects.subList(fromIndex, toIndex);
        }

        List<Map<String, Object>> rows = new ArrayList<>(pageData.size());
        for (SubjectVO s : pageData) {
            Map<String, Object> row = new HashMap<>(5);
            row.put("id", s.getId());
            row.put("name", s.getName());
            row.put("description", s.getDescription() != null ? s.getDescription() : "");
            row.put("ext", Collections.emptyMap());
            row.put("custom", DataSourceType.ABI.name());
            rows.add(row);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("rows", rows);
        result.put("totalRow", totalRow);
        result.put("page", page);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * Returns a uniformly random index in [0, RECOMMEND_TEMPLATES.length). It is protected so a
     * subclass can make the choice predictable.
     */
    protected int pickTemplateIndex() {
        return ThreadLocalRandom.current()
                .nextInt(ABIConstellationUntrans.RECOMMEND_TEMPLATES.length);
    }

    /**
     * Picks a random template and replaces every occurrence of the subject-name placeholder with
     * the name, or with an empty string when the name is null. The same subject can therefore get
     * different questions on different calls.
     */
    String generateRecommendQuestion(String name) {
        String subjectName = name == null ? "" : name;
        String template = ABIConstellationUntrans.RECOMMEND_TEMPLATES[pickTemplateIndex()];
        return template.replace("${主题名称}", subjectName);
    }

    /**
     * A factory hook used by enrichPageRows, which builds a fresh space domain from the injected
     * transaction, executor and context on every call.
     */
    protected CollaborationSpaceDomain newCollaborationSpaceDomain() {
        return new CollaborationSpaceDomain(tx, dbExecutor, userContext);
    }

    /**
     * Never returns null. Empty or null input, and a null lookup result, both give an empty
     * mutable map, so enrichPageRows can call get on it without checks.
     */
    protected Map<String, String> resolveCreatorNames(List<String> creatorIds) {
        if (creatorIds == null || creatorIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, String> resolved =
                IntegratedHelper.getUserNamesByUserIds(creatorIds);
        return resolved != null ? resolved : new HashMap<String, String>();
    }

    /**
     * Merges subjects stored in this system with DC catalog nodes into one keyword-filtered,
     * 1-based page. ABI rows come first, in the order of getPermittedEnabledSubjects, followed by
     * the flattened catalog rows. Filtering and paging run over the merged list, and only the rows
     * of the chosen page are enriched. For example, 3 ABI rows and 4 DC rows with page 2 and
     * pageSize 5 give indexes 5 and 6, both DC rows, with totalRow 7.
     */
    public Map<String, Object> getAllSubjectByPage(Integer page, Integer pageSize, String keyword) throws SQLException, AbstractIntegratedException {
        List<SubjectVO> permittedSubjects = getPermittedEnabledSubjects();
        logger.info("getAllSubjectByPage ABI database subject count: {}", permittedSubjects.size());

        List<Map<String, Object>> allRows = new ArrayList<>();
        // ABI rows carry creatorId and spaceId only until enrichPageRows has used them to look up
        // names and then removed them.
        for (SubjectVO s : permittedSubjects) {
            Map<String, Object> row = new HashMap<>(5);
            row.put("id", s.getId());
            row.put("subjectId", s.getId());
            row.put("name", s.getName());
            row.put("description", s.getDescription() != null ? s.getDescription() : "");
            row.put("ext", Collections.emptyMap());
            row.put("custom", DataSourceType.ABI.name());
            row.put("dataSourceType", DataSourceType.ABI.name());
            row.put("creatorId", s.getCreatorId() != null ? s.getCreatorId() : "");
            row.put("spaceId", s.getSpaceId() != null ? s.getSpaceId() : "");
            allRows.add(row);
        }

        // DataCloud catalogs are optional; a failed call only skips them
        try {
            logger.info("getAllSubjectByPage start calling DataCloud microservice loadCatalogTree");
            Object response = DispatchServiceHelper.invokeBOSService(
                    APP_ID_DW, SERVICE_NAME_DW, "loadCatalogTree", new Object[]{});
            logger.info("getAllSubjectByPage DataCloud microservice response: {}", response != null ? JSON.toJSONString(response) : "null");

            // Normalizes the reply into a map. A Map is used as it is, and any other object goes
            // through a fastjson serialize-and-parse round trip. A null reply leaves apiResponse
            // null, so no catalog rows are added.
            Map<String, Object> apiResponse = null;
            if (response instanceof Map) {
                apiResponse = (Map<String, Object>) response;
            } else if (response != null) {
                apiResponse = JSONObject.parseObject(JSONObject.toJSONString(response));
            }

            if (apiResponse != null) {
                Object code = apiResponse.get("code");
                // The code is compared as a number, so 200 and "200" both pass. A non-numeric code
                // throws NumberFormatException, which the catch below turns into skipping every
                // catalog row.
                if (code != null && Integer.valueOf(200).equals(Integer.valueOf(code.toString()))) {
                    Object data = apiResponse.get("data");
                    List<Map<String, Object>> catalogNodes;
                    // Normalizes the data field in the same way: a List is cast, any other value
                    // is parsed back from JSON as a list of maps, and null becomes an empty list.
                    if (data instanceof List) {
                        catalogNodes = (List<Map<String, Object>>) data;
                    } else if (data != null) {
                        catalogNodes = JSONArray.parseObject(
                                JSONObject.toJSONString(data),
                                new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() {});
                    } else {
                        catalogNodes = Collections.emptyList();
                    }

                    List<Map<String, Object>> flatNodes = new ArrayList<>();
                    flattenCatalogNodes(catalogNodes, flatNodes);
                    logger.info("getAllSubjectByPage DataCloud flattened node count: {}", flatNodes.size());
                    // The flattened rows are added only after flattening finishes. If flattening
                    // throws partway, none of the catalog rows are kept.
                    allRows.addAll(flatNodes);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to call DataCloud microservice loadCatalogTree, fallback skip: {}", ex.getMessage(), ex);
        }

        // The keyword matches both ABI and catalog rows by a case-sensitive substring of their
        // name. Rows without a name are dropped whenever a keyword is set.
        if (keyword != null && !keyword.isEmpty()) {
            allRows = allRows.stream().filter(row -> {
                Object name = row.get("name");
                return name != null && name.toString().contains(keyword);
            }).collect(Collectors.toList());
        }

        int totalRow = allRows.size();
        logger.info("getAllSubjectByPage merged total: {}, page: {}, pageSize: {}", totalRow, page, pageSize);

        // Same paging rule as getABISubjectByPage, applied to the merged rows. Here pageData stays
        // a subList view of allRows and is returned in the result as it is.
        int fromIndex = (page - 1) * pageSize;
        List<Map<String, Object>> pageData;
        if (fromIndex >= totalRow) {
            pageData = Collections.emptyList();
        } else {
            int toIndex = Math.min(fromIndex + pageSize, totalRow);
            pageData = allRows.subList(fromIndex, toIndex);
        }

        // The rows are changed in place, so enrichment is visible through the returned view. Names
        // are looked up only for the page, not for every match.
        enrichPageRows(pageData);

        Map<String, Object> result = new HashMap<>(4);
        result.put("rows", pageData);
        result.put("totalRow", totalRow);
        result.put("page", page);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * Fills display fields on a page of rows in place. First every row gets empty creatorName and
     * spaceName defaults, so later failures never leave them missing. Then, for ABI rows only,
     * creator and space names are resolved in two batched lookups, each guarded separately so that
     * one failing does not stop the other. Each ABI row then gets its names, a random recommended
     * question, and loses its internal creatorId and spaceId. DC rows already hold all of these
     * fields from flattenCatalogNodes.
     */
    void enrichPageRows(List<Map<String, Object>> pageData) {
        if (pageData == null || pageData.isEmpty()) return;

        for (Map<String, Object> row : pageData) {
            if (!row.containsKey("creatorName")) {
                row.put("creatorName", "");
            }
            if (!row.containsKey("spaceName")) {
                row.put("spaceName", "");
            }
        }

        try {
            List<Map<String, Object>> abiRows = new ArrayList<>();
            for (Map<String, Object> row : pageData) {
                Object custom = row.get("custom");
                if (custom != null && DataSourceType.ABI.name().equals(custom.toString())) {
                    abiRows.add(row);
                }
            }
            // A page made only of catalog rows needs no lookups, because its defaults were set
            // when it was flattened.
            if (abiRows.isEmpty()) {
                return;
            }

            Map<String, String> creatorNameMap = new HashMap<>();
            try {
                // Collects the creator ids once each, in first-seen order, and skips null or empty
                // ids, so the name service is called at most once per page.
                List<String> creatorIds = new ArrayList<>();
                for (Map<String, Object> row : abiRows) {
                    Object cid = row.get("creatorId");
                    if (cid != null && !cid.toString().isEmpty()
                            && !creatorIds.contains(cid.toString())) {
                        creatorIds.add(cid.toString());
                    }
                }
                if (!creatorIds.isEmpty()) {
                    creatorNameMap = resolveCreatorNames(creatorIds);
                }
            } catch (Exception ex) {
                logger.error("enrichPageRows resolve creatorNames failed, degrade to empty: {}", ex.getMessage(), ex);
                creatorNameMap = new HashMap<>();
            }

            Map<String, String> spaceNameMap = new HashMap<>();
            try {
                // The space ids go into a set because the space domain takes a Set, and duplicates
                // add nothing.
                Set<String> spaceIds = new HashSet<>();
                for (Map<String, Object> row : abiRows) {
                    Object sid = row.get("spaceId");
                    if (sid != null && !sid.toString().isEmpty()) {
                        spaceIds.add(sid.toString());
                    }
                }
                if (!spaceIds.isEmpty()) {
                    CollaborationSpaceDomain domain = newCollaborationSpaceDomain();
                    Map<String, String> resolved = domain.getSpaceNamesByIds(spaceIds);
                    if (resolved != null) {
                        spaceNameMap = resolved;
                    }
                }
            } catch (Exception ex) {
                logger.error("enrichPageRows resolve spaceNames failed, degrade to empty: {}", ex.getMessage(), ex);
                spaceNameMap = new HashMap<>();
            }

            // An id that could not be resolved, or a lookup that failed, leaves the name as an
            // empty string rather than null.
            for (Map<String, Object> row : abiRows) {
                Object cid = row.get("creatorId");
                String creatorName = "";
                if (cid != null && !cid.toString().isEmpty()) {
                    String resolved = creatorNameMap.get(cid.toString());
                    if (resolved != null) {
                        creatorName = resolved;
                    }
                }
                row.put("creatorName", creatorName);

                Object sid = row.get("spaceId");
                String spaceName = "";
                if (sid != null && !sid.toString().isEmpty()) {
                    String resolved = spaceNameMap.get(sid.toString());
                    if (resolved != null) {
                        spaceName = resolved;
                    }
                }
                row.put("spaceName", spaceName);

                Object nameObj = row.get("name");
                row.put("recommendQuestion", generateRecommendQuestion(nameObj != null ? nameObj.toString() : ""));

                // The internal ids are removed last so the client never receives them, even though
                // they were needed for the lookups above.
                row.remove("creatorId");
                row.remove("spaceId");
            }
        } catch (Exception ex) {
            // If something outside the two guarded lookups fails, ABI rows still get their
            // defaults and a recommended question, and lose their ids. This way the page keeps the
            // same shape as on success, and only names that were not set yet stay empty.
            logger.error("enrichPageRows unexpected failure, keep defaults: {}", ex.getMessage(), ex);
            for (Map<String, Object> row : pageData) {
                Object custom = row.get("custom");
                if (custom != null && DataSourceType.ABI.name().equals(custom.toString())) {
                    if (!row.containsKey("creatorName")) {
                        row.put("creatorName", "");
                    }
                    if (!row.containsKey("spaceName")) {
                        row.put("spaceName", "");
                    }
                    if (!row.containsKey("recommendQuestion")) {
                        Object nameObj = row.get("name");
                        row.put("recommendQuestion", generateRecommendQuestion(nameObj != null ? nameObj.toString() : ""));
                    }
                    row.remove("creatorId");
                    row.remove("spaceId");
                }
            }
        }
    }

    /**
     * Flattens the catalog tree depth-first in pre-order into DC rows. A node whose tableCount is
     * 0 gets no row, but its children are still visited. A blank id becomes DC_ROOT_CATALOG. For
     * example, a root with id "" and 3 tables, a child c1 with 0 tables, and c1's child c2 with 2
     * tables give rows dc_root_catalog and c2. A non-numeric tableCount throws out of the whole
     * walk.
     */
    private void flattenCatalogNodes(List<Map<String, Object>> nodes, List<Map<String, Object>> result) {
        if (nodes == null || nodes.isEmpty()) return;
        for (Map<String, Object> node : nodes) {
            Map<String, Object> row = new HashMap<>(5);
            if(node.get("tableCount") != null && Integer.parseInt(node.get("tableCount").toString()) == 0){
                LogUtil.info("flattenCatalogNodes skip node with 0 tables");
            }else {
                String id = node.get("id") != null ? node.get("id").toString() : "";
                // id and subjectId carry the same value, so catalog rows match the ABI rows that
                // expose both keys.
                row.put("id", StringUtils.isBlank(id)?DC_ROOT_CATALOG:id);
                row.put("subjectId", StringUtils.isBlank(id)?DC_ROOT_CATALOG:id);
                row.put("name", node.get("name") != null ? node.get("name").toString() : "");
                row.put("description", "");
                row.put("ext", Collections.emptyMap());
                row.put("custom", DataSourceType.DC.name());
                row.put("dataSourceType", DataSourceType.DC.name());
                row.put("creatorName", "");
                row.put("spaceName", "");
                row.put("recommendQuestion", generateRecommendQuestion(node.get("name") != null ? node.get("name").toString() : ""));
                result.add(row);
            }
            // Only a List of children is descended into. Any other value, including null, ends
            // that branch.
            Object children = node.get("children");
            if (children instanceof List) {
                flattenCatalogNodes((List<Map<String, Object>>) children, result);
            }
        }
    }

    /**
     * Builds the subject list that every topic and page method starts from. First it gathers the
     * subjects of all accessible collaboration spaces. Then it adds subjects that the AI query
     * config authorizes for this user or any of the user's roles and that were not already found
     * through a space, loaded by id. Finally it keeps only subjects that have a config with
     * enabled set to TRUE. The order is space subjects first, in the domain's order, then the
     * extra ones.
     */
    private List<SubjectVO> getPermittedEnabledSubjects() throws SQLException, AbstractIntegratedException {
        List<SpaceSubjectVO> spaceSubjectList = getSubjectDomain().listAccessibleSubjects();

        List<SubjectVO> allSubjects = new ArrayList<>();
        Set<String> spaceSubjectIds = new HashSet<>();
        for (SpaceSubjectVO spaceSubject : spaceSubjectList) {
            List<SubjectVO> subjects = spaceSubject.getSubjects();
            if (subjects != null && !subjects.isEmpty()) {
                for (SubjectVO subject : subjects) {
                    allSubjects.add(subject);
                    spaceSubjectIds.add(subject.getId());
                }
            }
        }

        String userId = userContext.getUserId();
        Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
        AiDataQueryConfigDomain configDomain = AiDataQueryConfigDomain.getInstance(dbExecutor);
        List<String> authorizedSubjectIds = configDomain.findAuthorizedSubjectIds(userId, roleIds);

        List<String> extraSubjectIds = new ArrayList<>();
        // Authorized ids that already came from a space are skipped here, so a subject reached
        // both ways appears only once from this step.
        for (String sid : authorizedSubjectIds) {
            if (!spaceSubjectIds.contains(sid)) {
                extraSubjectIds.add(sid);
            }
        }
        if (!extraSubjectIds.isEmpty()) {
            List<SubjectVO> extraSubjects = getSubjectDomain().listSubjectsByIds(extraSubjectIds);
            allSubjects.addAll(extraSubjects);
        }

        // Returning early avoids a config query with an empty id list.
        if (allSubjects.isEmpty()) {
            return allSubjects;
        }

        List<String> subjectIds = allSubjects.stream().map(SubjectVO::getId).collect(Collectors.toList());
        List<SubjectConfigVO> configList = configDomain.findBySubjectIds(subjectIds);

        Map<String, SubjectConfigVO> configMap = new HashMap<>();
        for (SubjectConfigVO config : configList) {
            configMap.put(config.getSubjectId(), config);
        }

        // A subject with no config row, or with enabled set to null or false, is left out. Callers
        // therefore only ever see subjects that have been configured and switched on.
        return allSubjects.stream()
                .filter(subject -> {
                    SubjectConfigVO config = configMap.get(subject.getId());
                    return config != null && Boolean.TRUE.equals(config.getEnabled());
                })
                .collect(Collectors.toList());
    }

    /**
     * Maps a subject to a topic card. Only id, name, description and update time come from the
     * subject. Every other field is fixed. The number is a new random UUID on every call, so it
     * differs between requests for the same subject.
     */
    private UserTopicVO convertToUserTopicVO(SubjectVO subject) {
        UserTopicVO topicVO = new UserTopicVO();

        topicVO.setId(subject.getId());
        topicVO.setName(subject.getName());
        topicVO.setDesc(subject.getDescription() != null ? subject.getDescription() : "");

        try {
            if (subject.getModifyDate() != null) {
                // A new SimpleDateFormat is created per call because that class is not
                // thread-safe. A date that does not match "yyyy-MM-dd HH:mm:ss" is logged and
                // leaves updateTime null, which sorts the topic last in getAllUserfulTopic.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                topicVO.setUpdateTime(sdf.parse(subject.getModifyDate()));
            }
        } catch (Exception e) {
            logger.warn("Failed to parse subject modify time, subjectId={}, modifyDate={}", subject.getId(), subject.getModifyDate());
        }

        topicVO.setNumber(UUID.randomUUID().toString());

        topicVO.setType("agent");
        topicVO.setAggDateType("MONTH");
        topicVO.setInitStatus(false);

        topicVO.setInputTips("");

        topicVO.setPicture("https://static.example/images/pc/agent/0.png");

        topicVO.setThemeColor(null);

        // Questions stay null here. getAllUserfulTopic replaces them only when it finds a config
        // for the topic.
        topicVO.setQuestions(null);

        List<MetricDimensionVO> metricDimensions = new ArrayList<>();

        // Every topic gets the same nine localized labels, none of them read from the subject. The
        // first six are DIMENSION entries and the last three are METRIC entries, with null keys
        // and descriptions.
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatDimUpdateMethod", "更新方式", Messages.ProjectName.MSERVICE_ABI), null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatDimCurrentVersion", "当前版本", Messages.ProjectName.MSERVICE_ABI), null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatDimNeedAgree", "需要同意", Messages.ProjectName.MSERVICE_ABI), null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatDimModifyTime", "修改时间", Messages.ProjectName.MSERVICE_ABI), null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatDimLegalDocName", "法律文件名称", Messages.ProjectName.MSERVICE_ABI), null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, "URL", null, "DIMENSION"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatMetricLegalDocCode", "法律文件编码", Messages.ProjectName.MSERVICE_ABI), null, "METRIC"));

        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatMetricIsHistorical", "是否历史文件", Messages.ProjectName.MSERVICE_ABI), null, "METRIC"));
        metricDimensions.add(buildMetricDimensionVO(null, Messages.getMLS("chatMetricSortOrder", "排序号", Messages.ProjectName.MSERVICE_ABI), null, "METRIC"));

        topicVO.setMetricDimensions(metricDimensions);

        // metricNames repeats the same nine labels in the same order as metricDimensions. Changing
        // one list means changing the other to keep them aligned.
        List<String> metricNames = new ArrayList<>();

        metricNames.add(Messages.getMLS("chatDimUpdateMethod", "更新方式", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add(Messages.getMLS("chatDimCurrentVersion", "当前版本", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add(Messages.getMLS("chatDimNeedAgree", "需要同意", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add(Messages.getMLS("chatDimModifyTime", "修改时间", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add(Messages.getMLS("chatDimLegalDocName", "法律文件名称", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add("URL");
        metricNames.add(Messages.getMLS("chatMetricLegalDocCode", "法律文件编码", Messages.ProjectName.MSERVICE_ABI));

        metricNames.add(Messages.getMLS("chatMetricIsHistorical", "是否历史文件", Messages.ProjectName.MSERVICE_ABI));
        metricNames.add(Messages.getMLS("chatMetricSortOrder", "排序号", Messages.ProjectName.MSERVICE_ABI));

        topicVO.setMetricNames(metricNames);

        return topicVO;
    }

    /**
     * Copies its four arguments into a new value object and does nothing else. Every caller here
     * passes null for key and desc.
     */
    private MetricDimensionVO buildMetricDimensionVO(String key, String name, String desc, String type) {
        MetricDimensionVO vo = new MetricDimensionVO();
        vo.setKey(key);
        vo.setName(name);
        vo.setDesc(desc);
        vo.setType(type);
        return vo;
    }

    /**
     * Ignores params and always answers with an empty JSON object as data. The catch only covers a
     * failure while building the envelope.
     */
    public byte[] getAgentRiskWariningInfo(Map<String, Object> params) {
        try {
            JSONObject result = new JSONObject();
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", result);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAgentRiskWarningInfo failed to get agent risk warning data, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetRiskWarningFailed", "获取智能体指标预警数据失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * bizId must be a string that parses as a long. A missing or non-numeric value throws inside
     * doQueryChartCollects and returns the error envelope.
     */
    public byte[] getChartCollect(Map<String, Object> params) {
        try {
            String bizId = (String) params.get("bizId");
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", doQueryChartCollects(bizId));
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getChartCollect failed to query chart collection, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatQueryChartCollectFailed", "查询收藏图表列表失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Returns every current legal document, sorted by its order field, whether or not the user has
     * signed it.
     */
    public byte[] getPrivacyPolicy(Map<String, Object> params) {
        try {
            List<Map<String, Object>> privacyPolicy = doGetPrivacyPolicy();
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", privacyPolicy);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("Failed to get privacy policy, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetPrivacyPolicyFailed", "获取隐私协议失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * The assistant description is fixed in doGetAssistantInfo, so params is not read.
     */
    public byte[] getAssistantInfo(Map<String, Object> params) {
        try {
            Map<String, Object> assistantInfo = doGetAssistantInfo();
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", assistantInfo);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("Failed to query assistant info, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatQueryAssistantFailed", "查询助手信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Reads its parameters but answers with a success envelope whose data is null whatever values
     * they hold.
     */
    public byte[] queryData(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");
            String dsl = (String) params.get("dsl");
            String baseDate = (String) params.get("baseDate");

            String requestId = (String) params.get("requestId");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("queryData failed to get data, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetDataFailed", "获取数据失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Like queryData, it answers with null data regardless of agentId.
     */
    public byte[] queryDataModel(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("queryDataModel failed to get data model, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetDataModelFailed", "获取数据模型失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    public byte[] getAgentExtendInfo(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAgentExtendInfo failed to get agent extended info, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetAgentExtendInfoFailed", "获取智能体扩展信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * The metric and dimension name lists are converted with Jackson, so a value that is not
     * list-shaped throws and ends in the error envelope. The data returned is null.
     */
    public byte[] getAgentDataModelInfo(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");
            List<String> metricName  = OBJECT_MAPPER.convertValue(params.get("metricName"),
                    new TypeReference<List<String>>(){});
            List<String> dimensionName = OBJECT_MAPPER.convertValue(params.get("dimensionName"),
                    new TypeReference<List<String>>(){});
            String onlyMetric = (String) params.get("onlyMetric");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAgentDataModelInfo failed to get agent data model info, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetAgentDataModelInfoFailed", "获取智能体数据模型信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    public byte[] getAgentBaseHelpDocument(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAgentBaseHelpDocument failed to get agent help document, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetAgentHelpDocFailed", "获取智能体帮助文档失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * queryAnalysis is cast to String before parsing, so a boolean sent as JSON true throws
     * ClassCastException and ends in the error envelope. A missing value parses as false. The data
     * returned is an empty list.
     */
    public byte[] getAgentAnalysisInfo(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");
            String dsl = (String) params.get("dsl");
            String id = (String) params.get("id");
            boolean queryAnalysis = Boolean.parseBoolean((String) params.get("queryAnalysis"));

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", Collections.emptyList());
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getAgentAnalysisInfo failed to get analysis config info, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetAnalysisInfoFailed", "获取分析配置信息失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    public byte[] getRewrittenQuestion(Map<String, Object> params) {
        try {
            String agentId = (String) params.get("agentId");
            String question = (String) params.get("question");

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", null);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("getRewrittenQuestion failed to get rewritten question, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetRewrittenQuestionFailed", "获取改写问题失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * params is not read, and data is a fresh plain Object.
     */
    public byte[] recallKeyword(Map<String, Object> params) {
        try {

            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", new Object());
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("recallKeyword keyword recall failed, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatRecallKeywordFailed", "关键字召回失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Saves one agreement record per entry, but only for an enabled user, and returns false
     * otherwise. Inside one required transaction, each entry's current record for the same user
     * and code is marked "B" and updated at once. All new "A" records are saved together at the
     * end. Any failure marks the transaction for rollback, so earlier demotions are undone along
     * with the new records. The error is then rethrown. An empty list saves nothing and returns
     * true.
     */
    private boolean doSignPrivacyPolicy(List<Map<String, Object>> privacyPolicys, boolean isAgree) {
        long currUserId = RequestContext.get().getCurrUserId();
        boolean userEnable = UserServiceHelper.isUserEnable(currUserId);
        if (userEnable) {
            TXHandle tx = TX.required("SignPrivacyPolicy");
            try {
                List<DynamicObject> dynamicObjects = new ArrayList<>(8);
                for (Map<String, Object> privacyPolicy : privacyPolicys) {
                    // A new id is generated for every entry, so signing the same code again adds a
                    // record instead of overwriting the old one.
                    long id = ID.genLongId();

                    QFilter userQFilter = new QFilter("createrfield", "=", currUserId);
                    QFilter codeQFilter = new QFilter("code", "=", privacyPolicy.get("code"));
                    QFilter statusQFilter = new QFilter("ishistorical", "=", "A");
                    QFilter combined = userQFilter.and(codeQFilter).and(statusQFilter);

                    // The previous current record of this document becomes historical
                    DynamicObject old = BusinessDataServiceHelper.loadSingle(CHATBI_PRIVACY_AGREEMENT,
                            new QFilter[] {combined});
                    if (old != null) {
                        old.set("ishistorical", "B");
                        SaveServiceHelper.update(old);
                    }

                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CHATBI_PRIVACY_AGREEMENT);
                    dynamicObject.set("id", id);
                    dynamicObject.set("ishistorical", "A");
                    dynamicObject.set("createrfield", currUserId);
                    dynamicObject.set("privacystatus", isAgree ? "1" : "0");
                    dynamicObject.set("opertime", new Date());
                    // Request keys are copied directly onto the entity. "name" is renamed to
                    // legaldocument, and the five fields set just above are skipped so the request
                    // cannot override them. Any other key must be a property of the agreement
                    // entity.
                    privacyPolicy.forEach((key, value) -> {
                        if ("name".equals(key)) {
                            dynamicObject.set("legaldocument", value);
                        } else if (!isSigningRecordField(key)) {
                            dynamicObject.set(key, value);
                        }
                    });
                    dynamicObjects.add(dynamicObject);
                }
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            } catch (Throwable throwable) {
                tx.markRollback();
                logger.error("SignPrivacyPolicyFailed: {}", throwable.getMessage());
                // The error is rethrown after rollback is marked, so signPrivacyPolicy answers
                // with its error envelope rather than true.
                throw throwable;
            } finally {
                tx.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the fields that doSignPrivacyPolicy sets itself and must not take from the request.
     */
    private static boolean isSigningRecordField(String key) {
        return "id".equals(key) || "ishistorical".equals(key) || "createrfield".equals(key)
                || "privacystatus".equals(key) || "opertime".equals(key);
    }

    /**
     * Reads all current documents that have a code, with the same columns and filter as
     * checkPrivacyPolicyState when no codes are given.
     */
    private List<Map<String, Object>> doGetPrivacyPolicy() {
        QFilter qFilter =
                new QFilter("code", "is not null", null).and(new QFilter("ishistorical", "=", "A"));
        DynamicObjectCollection legalDocuments = QueryServiceHelper.query(CHATBI_LEGAL_DOCUMENT,
                "name, code, version, url, needuseragree, ishistorical, order", new QFilter[] {qFilter});
        return genPrivacyPolicys(legalDocuments);

    }

    /**
     * Keeps only the documents whose code is in mismatchCodes. They are wrapped in a collection of
     * the same type and parent so genPrivacyPolicys can sort and map them like a full query
     * result.
     */
    private List<Map<String, Object>> genMissingPrivacyPolicy(DynamicObjectCollection lds,
                                                              Set<String> mismatchCodes) {
        List<DynamicObject> doList =
                lds.stream().filter(obj -> mismatchCodes.contains(obj.getString("code")))
                        .collect(Collectors.toList());
        DynamicObjectCollection collection =
                new DynamicObjectCollection(lds.getDynamicObjectType(), lds.getParent(), doList);

        return genPrivacyPolicys(collection);
    }

    /**
     * Returns the codes the user must sign again. A document counts if the user agreed to an older
     * version, or if there is no agreed record for it at all; a declined record counts as missing.
     * Two current documents with the same code make toMap throw IllegalStateException. For
     * example, documents {a:v2, b:v1, c:v1} with agreed a@v1, agreed b@v1 and declined c@v1 give
     * {a} from versions plus {c} from missing, which is {a, c}.
     */
    private Set<String> getMismatchCodes(DynamicObjectCollection privacyPolicys,
                                         DynamicObjectCollection legalDocuments) {
        Map<String, String> legalMap = legalDocuments.stream().collect(Collectors
                .toMap(obj -> obj.getString("code"), obj -> obj.getString("version")));

        // Agreed documents whose version has changed since signing
        Set<String> mismatchCodes = privacyPolicys.stream()
                .filter(obj -> "1".equals(obj.getString("privacystatus")))
                .filter(obj -> {
                    String code = obj.getString("code");
                    String version = obj.getString("version");
                    // Agreed codes with no current document are ignored, so retired documents
                    // never force a new signature.
                    return legalMap.containsKey(code) && !version.equals(legalMap.get(code));
                })
                .map(obj -> obj.getString("code"))
                .collect(Collectors.toCollection(HashSet::new));

        Set<String> privacyCodes = privacyPolicys.stream()
                .filter(obj -> "1".equals(obj.getString("privacystatus")))
                .map(obj -> obj.getString("code"))
                .collect(Collectors.toSet());

        // Documents that were never agreed to
        Set<String> missingCodes = legalMap.keySet().stream()
                .filter(code -> !privacyCodes.contains(code))
                .collect(Collectors.toSet());

        mismatchCodes.addAll(missingCodes);
        return mismatchCodes;
    }

    /**
     * Sorts the given collection in place, ascending by order, then maps each document to five
     * fields for the client. The caller's collection is reordered as a side effect.
     */
    private List<Map<String, Object>> genPrivacyPolicys(DynamicObjectCollection legalDocuments) {
        legalDocuments.sort(Comparator.comparingInt(obj -> obj.getInt("order")));
        return legalDocuments.stream().map(obj -> {
            Map<String, Object> map = new HashMap<>(6);
            map.put("name", obj.getString("name"));
            map.put("code", obj.getString("code"));
            map.put("version", obj.getString("version"));
            map.put("url", obj.getString("url"));
            map.put("needuseragree", obj.getBoolean("needuseragree"));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Sends the preference to its handler by type, passing the "value" parameter unchanged. Any
     * other type is accepted without effect and reports true.
     */
    private boolean doUserDefined(Map<String, Object> params) {
        String type = (String)params.get("type");
        if (USER_DEFINED_TYPE_LARGEFONT_MODE.equals(type)) {
            return updateLargeMode((String) params.get("value"));
        } else if (USER_DEFINED_TYPE_FEATURE_GUIDE.equals(type)) {
            return updateFeatureGuide((String)params.get("value"));
        }
        return true;
    }

    /**
     * An upsert keyed by user and type. The row is updated first, and only when no row changed is
     * a new one inserted with a fresh id and equal create and modify times. The user id is stored
     * as a string. The return value is the insert's DB.execute result.
     */
    private boolean updateLargeMode(String value) {
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String updateSql =
                "update t_cbi_userdefined set fmodifytime = ?,fvalue = ? where fuid = ? and ftype = ?";
        int result = DB.update(DB_ROUTE, updateSql,
                new Object[] {new Date(), value, uid, USER_DEFINED_TYPE_LARGEFONT_MODE});
        if (result > 0) {
            return true;
        }
        String insertSql =
                "insert into t_cbi_userdefined(fid,fuid,fcreatetime,fmodifytime,ftype,fvalue) values(?,?,?,?,?,?)";
        return DB.execute(DB_ROUTE, insertSql, new Object[] {ID.genLongId(),
                uid, new Date(), new Date(), USER_DEFINED_TYPE_LARGEFONT_MODE, value});
    }

    /**
     * Records that the user has seen the feature named by value, with at most one insert per user
     * and feature thanks to the existence check. It reports true even when a record already
     * existed.
     */
    private boolean updateFeatureGuide(String value) {
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String sql =
                "select fid,ffeaturekey,fuid from t_cbi_feature_guide where ffeaturekey = ? and fuid = ?";
        // ResultSet::next as the handler makes exist true exactly when at least one row matches.
        boolean exist = DB.query(DB_ROUTE, sql, new Object[] {value, uid}, ResultSet::next);
        if (!exist) {
            String insertSql =
                    "insert into t_cbi_feature_guide(fid,fuid,ffeaturekey,fcreatetime) values (?,?,?,?)";
            DB.execute(DB_ROUTE, insertSql, new Object[] {ID.genLongId(), uid, value, new Date()});
        }
        return true;
    }

    /**
     * Gathers the user's client settings into one map. The large-font flag defaults to "false" and
     * takes the stored value when a large-font row exists. The feature guide flags and permission
     * flags are then merged in, and later keys overwrite earlier ones on a clash.
     */
    private Map<String, Object> getUserDefined() {
        Map<String, Object> map = new HashMap<>(4);
        map.put(USER_DEFINED_TYPE_LARGEFONT_MODE, "false");
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String sql = "select fvalue,ftype from t_cbi_userdefined where fuid = ?";
        DB.query(DB_ROUTE, sql, new Object[] {uid}, rs -> {
            while (rs.next()) {
                if (USER_DEFINED_TYPE_LARGEFONT_MODE.equals(rs.getString("ftype"))) {
                    map.put(USER_DEFINED_TYPE_LARGEFONT_MODE, rs.getString("fvalue"));
                }
            }
            return null;
        });

        map.putAll(getFeatureGuide());
        map.putAll(getUserPermission());
        return map;
    }

    /**
     * Returns a nested map of the form {feature_guide: {largefont_mode: "true" or "false"}}. The
     * flag is "true", meaning the guide should show, when the user has no record for
     * FEATURE_GUIDE_KEY. It becomes "false" once updateFeatureGuide has stored that key.
     */
    private Map<String, Object> getFeatureGuide() {
        Map<String, Object> map = new HashMap<>(2);
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String sql =
                "select ffeaturekey,fuid from t_cbi_feature_guide where ffeaturekey = ? and fuid = ?";
        // The guide is shown ("true") only until the user has a record for the feature
        DB.query(DB_ROUTE, sql, new Object[] {FEATURE_GUIDE_KEY, uid}, rs -> {
            Map<String, String> featureGuide = new HashMap<>(2);
            if (rs.next()) {
                featureGuide.put(FEATURE_GUIDE_KEY, "false");
            } else {
                featureGuide.put(FEATURE_GUIDE_KEY, "true");
            }
            map.put(USER_DEFINED_TYPE_FEATURE_GUIDE, featureGuide);
            return null;
        });

        return map;
    }

    /**
     * Always reports exportPermission as "true" without looking anything up.
     */
    private Map<String, String> getUserPermission() {
        Map<String, String> result = new HashMap<>(2);
        result.put("exportPermission", "true");
        return result;
    }

    /**
     * Null or empty input gives null. A value starting with "http", which includes https, is
     * returned as it is. Any other value is treated as a stored image path and expanded by
     * UrlService.
     */
    private String getUserPicture(String picturefield) {
        if (picturefield == null || picturefield.isEmpty()) {
            return null;
        }
        if (picturefield.startsWith("http")) {
            return picturefield;
        }
        return UrlService.getImageFullUrl(picturefield);
    }

    /**
     * All values are fixed. Only inputTips and introduce are localized, through Messages with
     * their built-in default text.
     */
    private Map<String, Object> doGetAssistantInfo() {
        Map<String, Object> result = new HashMap<>(10);
        result.put("description", "ChatBI");
        result.put("icon", "https://static.example/images/assistant/icon.png");
        result.put("id", "2224242089263109120");
        result.put("inputTips", Messages.getMLS("chatInputTips", "魔法句式：时间|条件|维度|指标", Messages.ProjectName.MSERVICE_ABI));
        result.put("introduce", Messages.getMLS("chatIntroduce", "问数就找我~", Messages.ProjectName.MSERVICE_ABI));
        result.put("name", "ChatBI");
        result.put("number", "ChatBI-001");
        result.put("type", "dify");
        result.put("voice", false);
        return result;
    }

    /**
     * Lists the current user's saved charts for one bizId, newest first. Rows with fsystem "1" are
     * skipped, and each remaining row is marked system "0". Ids are returned as strings. startDate
     * and endDate come from the JSON condition, and times are formatted as "yyyy-MM-dd HH:mm:ss".
     * When any chart is found, every item gets the agent's aggregation date type, or null if none
     * is configured, and bizId is reset to the request string.
     */
    private List<Map<String, Object>> doQueryChartCollects(String bizId) {
        List<Map<String, Object>> sysChartCollects = new ArrayList<>(0);
        List<Map<String,Object>> userChartCollects = new ArrayList<>(8);
        String sql =
                "SELECT fid, fbizid, fdataid, fcharttype, ftitle, fcondition, fsystem, fcreatetime, fmodifytime, fsystemid, fdatetype FROM t_cbi_user_chart_collect where fuserid = ? and fbizId = ? order by fcreatetime desc";
        DB.query(DB_ROUTE, sql,
                new Object[] {RequestContext.get().getCurrUserId(), Long.parseLong(bizId)}, rs -> {
                    while(rs.next()) {
                        String system = rs.getString("fsystem");
                        if ("1".equals(system)) {
                            continue;
                        }
                        Map<String, Object> item = new HashMap<>(16);
                        item.put("id", String.valueOf(rs.getLong("fid")));
                        item.put("bizId", String.valueOf(rs.getLong("fbizid")));
                        item.put("dataId", String.valueOf(rs.getLong("fdataid")));
                        item.put("chartType", rs.getString("fcharttype"));
                        item.put("title", rs.getString("ftitle"));
                        item.put("dateType", rs.getString("fdatetype"));
                        item.put("system", "0");

                        String condition = rs.getString("fcondition");
                        if (condition != null && !condition.isEmpty()) {
                            // A non-empty condition that is not valid JSON makes fastjson throw.
                            // The whole query then fails into getChartCollect's error envelope.
                            JSONObject conditionObj = JSONObject.parseObject(condition);
                            item.put("startDate", conditionObj.getString("startDate"));
                            item.put("endDate", conditionObj.getString("endDate"));
                        }
                        Timestamp createTime = rs.getTimestamp("fcreatetime");
                        Timestamp modifyTime = rs.getTimestamp("fmodifytime");
                        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        if (createTime != null) {
                            item.put("createTime", createTime.toLocalDateTime().format(fmt));
                        }
                        if (modifyTime != null) {
                            item.put("modifyTime", modifyTime.toLocalDateTime().format(fmt));
                        }
                        userChartCollects.add(item);
                    }
                    return null;
                });

        // The system list is always empty in this method, so the combined list holds only the
        // user's charts, still newest first.
        List<Map<String, Object>> allChartCollects = new ArrayList<>(sysChartCollects.size() + userChartCollects.size());
        allChartCollects.addAll(sysChartCollects);
        allChartCollects.addAll(userChartCollects);
        if (!allChartCollects.isEmpty()) {
            String aggSql = "select a.faggregationdatetype from t_cbi_aggr_date_config a inner join t_cbi_agent_base b on b.fdatamodel = a.fdatamodelid where b.fid = ?";
            // A one-element array lets the query lambda hand its result back, since lambdas cannot
            // assign local variables. Only the first row of the join is used.
            String[] aggDateType = new String[]{null};
            DB.query(DB_ROUTE, aggSql, new Object[]{Long.parseLong(bizId)}, rs -> {
                if (rs.next()) {
                    aggDateType[0] = rs.getString("faggregationdatetype");
                }
                return null;
            });
            for (Map<String, Object> item : allChartCollects) {
                item.put("aggDateType", aggDateType[0]);
                item.put("bizId", bizId);
            }
        }
        return allChartCollects;
    }


    /**
     * Turns request type names into recall query kinds. "nameConfig" adds both DIMENSION_FIELD and
     * MEASURE_FIELD, "dimensionValue" adds DIMENSION_MEMBER, and other names are ignored. Null,
     * empty or all-unknown input gives [ALL]. For example, ["nameConfig", "x"] gives
     * [DIMENSION_FIELD, MEASURE_FIELD], and a name given twice adds its kinds twice.
     */
    private List<RecallQueryType> transQueryTypes(List<String> types) {
        if (types == null || types.isEmpty()) {
            return Collections.singletonList(RecallQueryType.ALL);
        }
        List<RecallQueryType> queryTypes = new ArrayList<>();
        for (String type : types) {
            if (TYPE_NAME_CONFIG.equals(type)) {
                queryTypes.add(RecallQueryType.DIMENSION_FIELD);
                queryTypes.add(RecallQueryType.MEASURE_FIELD);
            } else if (TYPE_DIMENSION_VALUE.equals(type)) {
                queryTypes.add(RecallQueryType.DIMENSION_MEMBER);
            }
        }
        if (queryTypes.isEmpty()) {
            return Collections.singletonList(RecallQueryType.ALL);
        }
        return queryTypes;
    }

    /**
     * Returns a new random UUID as the session id. Nothing is stored, so the server keeps no
     * record of issued sessions.
     */
    public byte[] newSession(Map<String, Object> params) {
        try {
            Map<String, Object> responseMap = new HashMap<>(4);
            String sessionId = UUID.randomUUID().toString();
            Map<String,String> output  = new HashMap<String,String>();
            output.put("sessionId",sessionId);
            responseMap.put("data", output);
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("queryDataModel failed to get data model, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetDataModelFailed", "获取数据模型失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Ignores params and answers with an empty string as data.
     */
    public byte[] stop(Map<String, Object> params) {
        try {
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("data", "");
            responseMap.put("errorCode", "0");
            responseMap.put("message", null);
            responseMap.put("status", true);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(responseMap)));
        } catch (Exception e) {
            logger.error("queryDataModel failed to get data model, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatGetDataModelFailed", "获取数据模型失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }

    /**
     * Lists the resources of one subject after a permission check for the current user. A missing
     * subjectId throws, and the exception itself is rendered by ResponseUtil.output(e). A denied
     * check returns the -1 error envelope. On success, the resource list is wrapped directly in
     * ResponseSuccessWrap, without the data/errorCode/status map used by the chat endpoints.
     */
    public byte[] listBySubjectId(Map<String, Object> params) {
        try {
            String subjectId = (String) params.get("subjectId");
            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException(
                        Messages.getMLS("chatSubjectIdRequired", "主题 ID 不能为空", Messages.ProjectName.MSERVICE_ABI)
                );
            }
            String userId = userContext.getUserId();
            SubjectPermissionCheckDomain permissionChecker = new SubjectPermissionCheckDomain(dbExecutor);
            if (!permissionChecker.hasPermission(userId, subjectId)) {
                logger.warn("{} permission check failed, userId={}, subjectId={}",
                        "listResourcesBySubjectId", userId, subjectId);
                return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1,
                        Messages.getMLS("chatNoSubjectPermission", "无权访问该主题资源", Messages.ProjectName.MSERVICE_ABI))));
            }
            ResourceDomain resourceDomain = new ResourceDomain(userContext, dbExecutor);
            // The transaction manager must be set on the domain before listBySubjectId, because
            // the constructor takes only the context and executor.
            resourceDomain.setTx(tx);
            List<ResourceVO> list = resourceDomain.listBySubjectId(subjectId);
            return ResponseUtil.output(new ResponseSuccessWrap(list));
        } catch (Exception e) {
            logger.error("listResourcesBySubjectId failed to query resource list, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(e);
        }
    }

    /**
     * Loads one table model of a subject. The steps run in order: validate both ids, check the
     * user's permission on the subject, check that the subject exists, load the resource, and
     * confirm it belongs to that subject. Analysis tables are returned as they are. Any other
     * resource type is loaded as a source table, adjusted for data modeling, and has its DB source
     * cleaned for the front end before it is returned.
     */
    public byte[] loadSourceTableModel(Map<String, Object> params){
        try {
            String subjectId = (String) params.get("subjectId");
            String tableId = (String) params.get("tableId");
            if (StringUtils.isEmpty(subjectId) || StringUtils.isEmpty(tableId)) {
                throw new IllegalArgumentException(Messages.getMLS("chatSubjectAndTableIdRequired", "主题 ID 和来源表 ID 不能为空", Messages.ProjectName.MSERVICE_ABI));
            }
            String userId = userContext.getUserId();
            SubjectPermissionCheckDomain permissionChecker = new SubjectPermissionCheckDomain(dbExecutor);
            if (!permissionChecker.hasPermission(userId, subjectId)) {
                logger.warn("{} permission check failed, userId={}, subjectId={}",
                        "loadSourceTableModelWithPermission", userId, subjectId);
                return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1,
                        Messages.getMLS("chatNoSubjectPermission", "无权访问该主题资源", Messages.ProjectName.MSERVICE_ABI))));
            }
            getSubjectDomain().checkSubjectExist(subjectId);
            ResourceDomain resourceDomain = new ResourceDomain(userContext, dbExecutor);
            resourceDomain.setTx(tx);
            ResourcePO resourcePO = resourceDomain.getById(tableId);
            // A table that exists but belongs to another subject is reported as not existing, so a
            // permission on one subject cannot be used to read tables of another.
            if (!subjectId.equals(resourcePO.getSubjectId())) {
                throw new ResourceNotExistException(tableId);
            }
            ResourceType resourceType = ResourceType.fromCode(resourcePO.getType());
            if (ResourceType.DATA_ANALYSIS == resourceType) {
                AnalysisTableDomain analysisTableDomain = new AnalysisTableDomain(dbExecutor, tx, userContext);
                AnalysisTableBox box = analysisTableDomain.loadAnalysisModel(tableId);
                return ResponseUtil.output(new ResponseSuccessWrap(box));
            }
            else {
                SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
                SourceTableBox box = sourceTableDomain.loadSourceTableModel(subjectId,tableId);
                // The data-modeling adjustment runs in the context of the space creator, not the
                // requesting user, so the subject's space id must be read first.
                SubjectPO subjectPO = getSubjectDomain().getById(subjectId);
                String spaceId = subjectPO.getSpaceId();
                UserContext effectiveUserContext = sourceTableDomain.resolveSpaceCreatorUserContext(spaceId);
                SourceTableFixProcessor.fixForDataModeling(effectiveUserContext, box);
                // Only DBSource sources are cleaned before leaving the service. Other source types
                // are returned unchanged.
                if (box.getSource() instanceof DBSource) {
                    DBSource.sanitizeForFrontend((DBSource) box.getSource());
                }
                return ResponseUtil.output(new ResponseSuccessWrap(box));
            }
        } catch (Exception e) {
            logger.error("loadSourceTableModelWithPermission failed to load source table model, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(e);
        }
    }

    /**
     * Runs data tracing for a session. forceRefresh accepts a Boolean or any string that equals
     * "true" ignoring case. A missing value becomes "null" and so false. The log lines record the
     * lengths of context and target, not their text. The trace result, which may be null, goes to
     * the client wrapped as it is.
     */
    public byte[] traceData(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String context = (String) params.get("context");
            String target = (String) params.get("target");
            Object forceRefreshObj = params.get("forceRefresh");
            boolean forceRefresh = Boolean.parseBoolean(String.valueOf(forceRefreshObj));

            logger.info("traceData start, sessionId={}, contextLength={}, targetLength={}, forceRefresh={}",
                    sessionId,
                    context == null ? 0 : context.length(),
                    target == null ? 0 : target.length(),
                    forceRefresh);

            DataTraceDomain domain = new DataTraceDomain(dbExecutor);
            DataTraceInfo traceInfo = domain.trace(sessionId, context, target, forceRefresh);

            logger.info("traceData done, sessionId={}, traceType={}",
                    sessionId,
                    traceInfo == null ? "null" : traceInfo);

            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseSuccessWrap(traceInfo)));
        } catch (Exception e) {
            logger.error("traceData data tracing failed, exception: {}", e.getMessage(), e);
            return ResponseUtil.output(JsonUtil.encodeToString(new ResponseErrorWrap(-1, Messages.getMLS("chatTraceDataFailed", "信息溯源失败，请重试", Messages.ProjectName.MSERVICE_ABI))));
        }
    }
}
