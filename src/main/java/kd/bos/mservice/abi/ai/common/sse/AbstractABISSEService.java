/*
 * Bridges the platform SSE entry to ABI code: service installs an integrated user context for the
 * duration of run. Afterwards it puts back whatever context the thread had before, even when run
 * throws.
 */
package kd.bos.mservice.abi.ai.common.sse;

import com.kingdee.abi.common.context.UserContext;

import kd.ai.httpsse.service.SSEService;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;

/**
 * ABI 的 SSE 服务基类：平台 SSE 入口调用 service，这里为请求线程设置当前用户上下文，
 * 把平台的输出通道包成 ABISSEIterator，再交给子类的 run。
 */
public abstract class AbstractABISSEService implements SSEService {

    /**
     * 180000 ms, that is three minutes; a subclass changes it by overriding getSSETimeout.
     */
    private static final int DEFAULT_SSE_TIMEOUT = 180000;

    @Override
    public void service(String params, Output output) {
        UserContext previous = UserContext.getCurrent();
        UserContext.setCurrent(new IntegratedUserContext());
        try {
            // A new iterator is made for each call, so the timeout counts from the start of this
            // request.
            run(params, new ABISSEIterator(output, getSSETimeout()));
        } finally {
            UserContext.setCurrent(previous);
        }
    }

    protected abstract void run(String params, ABISSEIterator iterator);

    /** 流的最长时长（毫秒），超时后不再发送 */
    protected int getSSETimeout() {
        return DEFAULT_SSE_TIMEOUT;
    }
}
