/*
 * Runs the inherited initialization first and then starts the embedded harness server through its
 * shared instance, with memory watching switched off before the asynchronous start.
 */
package kd.bos.mservice.abi.integration.service;

import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;
import com.kingdee.abi.util.LogUtil;

import kd.bos.mservice.abishared.integration.service.COSMICDefaultInitializeService;

/**
 * ABI harness 模式初始化器。
 * <p>
 * 作用：在 {@link COSMICDefaultInitializeService} 的初始化基础上 <b>多一步</b> ——
 * 异步启动内嵌的 {@link EmbeddedHarnessServer}（AI 执行引擎，OpenCode server）。
 */
public class AbiHarnessInitializer extends COSMICDefaultInitializeService {

    @Override
    public void initialize() {
        super.initialize();

        // 再启动 AI 执行引擎：关闭内存监控后异步启动。
        LogUtil.info("Abi harness mode, starting OpenCode server...");
        EmbeddedHarnessServer server = EmbeddedHarnessServer.getInstance();
        // Disabling the watch must come before startAsync so the setting is already in place when
        // the server begins.
        server.setMemoryWatch(false);
        server.startAsync();
    }


}
