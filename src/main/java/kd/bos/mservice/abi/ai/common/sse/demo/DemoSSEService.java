/*
 * Shows the SSE streaming pattern with a fixed script. The service registers itself when the class
 * loads, reads question from the JSON params, and then emits four JSON events of type thinking,
 * progress, result and finish, with 500 ms pauses after the first two. It closes the iterator at
 * the end.
 */
package kd.bos.mservice.abi.ai.common.sse.demo;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.util.LogUtil;

import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.bos.mservice.abi.ai.common.sse.ABISSEIterator;
import kd.bos.mservice.abi.ai.common.sse.AbstractABISSEService;

/**
 * 示例 SSE 服务
 */
public class DemoSSEService extends AbstractABISSEService {

    static {
        // Registers on every class load with no existence check, unlike ABISSEService.register.
        ServiceInfoRepo.current().register(DemoSSEService.class.getName(), DemoSSEService.class, "abi");
    }

    @Override
    protected void run(String params, ABISSEIterator iterator) {
        // params: JSON 字符串，可从中取出 question 等
        LogUtil.info("DemoSSEService start, params: " + params);
        // Stays empty when params cannot be parsed or parse to null, so the messages below still
        // format.
        String question = "";
        try {
            JSONObject jsonParams = JSONObject.parseObject(params);
            question = jsonParams != null ? jsonParams.getString("question") : "";
        } catch (Exception e) {
            LogUtil.error("DemoSSEService parse params error", e);
        }

        // 模拟输出几条 SSE
        try {
            // 思考过程
            iterator.put(buildResponse("thinking", Messages.getMLS("demoSseThinking", "正在思考您的问题...", Messages.ProjectName.MSERVICE_ABI)));

            // The pauses only spread the events out in time so they arrive as a stream.
            Thread.sleep(500);

            // 执行过程
            iterator.put(buildResponse("progress", String.format(Messages.getMLS("demoSseProcessing", "正在处理: %s", Messages.ProjectName.MSERVICE_ABI), question)));

            Thread.sleep(500);

            // 最终结果
            iterator.put(buildResponse("result", String.format(Messages.getMLS("demoSseResult", "这是对「%s」的回答示例", Messages.ProjectName.MSERVICE_ABI), question)));

            // 结束流
            iterator.put(buildResponse("finish", "complete"));

            // finish ends the stream; the events put before it are the full output.
            iterator.finish();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still calls finish, so the client's stream closes
            // even if the pauses are cut short; events already sent stay sent.
            Thread.currentThread().interrupt();
            iterator.finish();
        }

        LogUtil.info("DemoSSEService end");
    }

    /**
     * Wraps a message as a JSON object with type and content fields, for example type result with
     * the formatted answer text.
     */
    private String buildResponse(String type, String content) {
        JSONObject response = new JSONObject();
        response.put("type", type);
        response.put("content", content);
        return response.toJSONString();
    }
}
