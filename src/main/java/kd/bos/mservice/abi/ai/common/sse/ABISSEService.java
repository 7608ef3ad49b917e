/*
 * Acts as the single SSE service registered under this class's name and dispatches each request by
 * the sseType field in its JSON params. The static map ties CBI_CHAT to the query-flow engine and
 * ABI_CHAT to the harness chat service. A missing or unknown type falls back to ABI_CHAT.
 */
package kd.bos.mservice.abi.ai.common.sse;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.bos.mservice.abi.ai.harness.HarnessChatSSEService;
import kd.bos.mservice.abi.ai.query.sse.QueryFlowEngineSSEService;

/**
 * 统一的 SSE 入口，通过 params.sseType 路由到不同的底层实现。
 */
public class ABISSEService extends AbstractABISSEService {

    /**
     * Registers only when no entry with this class name exists yet, so repeated calls do not
     * register twice; any Throwable is logged and swallowed, so startup carries on either way.
     */
    public static void register(){
        // 未注册时手动注册
        try {
            if (!ServiceInfoRepo.current().exists(ABISSEService.class.getName())) {
                ServiceInfoRepo.current().register(ABISSEService.class.getName(), ABISSEService.class, "abi");
            }
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }

    /**
     * Filled once in the static block below and only read after that.
     */
    private static final Map<String, Class<? extends AbstractABISSEService>> SERVICE_MAP = new HashMap<>();

    // CBI 对话
    private static final String SSE_TYPE_CBI = "CBI_CHAT";
    // ABI 对话
    private static final String SSE_TYPE_ABI = "ABI_CHAT";

    static {
        SERVICE_MAP.put(SSE_TYPE_CBI, QueryFlowEngineSSEService.class);
        SERVICE_MAP.put(SSE_TYPE_ABI, HarnessChatSSEService.class);
    }

    @Override
    protected void run(String params, ABISSEIterator iterator) {
        try {
            // 获取sseType
            String type = parseSseType(params);
            // 获取sseType对应的SSE Service
            Class<? extends AbstractABISSEService> clazz = SERVICE_MAP.getOrDefault(type, SERVICE_MAP.get(SSE_TYPE_ABI));
            // 执行SSE Service
            AbstractABISSEService sseService = clazz.newInstance();
            sseService.run(params, iterator);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解析sseType，默认走HarnessChatSSEService
     *
     * @param params 请求参数
     * @return sseType
     */
    private String parseSseType(String params) {
        String type = null;
        try {
            JSONObject paramsObj = JSONObject.parseObject(params);
            type = paramsObj.getString("sseType");
        } catch (Exception e) {
            // 解析失败不抛异常，走默认sseType
            LogUtil.error("parse sse type error" + e.getMessage());
        }
        // A parse failure leaves type null, and an empty value is treated like a missing one, so
        // both resolve to ABI_CHAT.
        return StringUtils.isNotEmpty(type) ? type : SSE_TYPE_ABI;
    }

}
