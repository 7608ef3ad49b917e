/*
 * Builds the JSON text of each chat stream message from an AiChatMessageVO and writes it out.
 * Success, error and finish messages share the base from build and differ only in isFinish,
 * status, content and the error fields.
 */
package kd.bos.mservice.abi.ai.query.model;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;

import kd.bos.mservice.abi.ai.chat.model.AiChatMessageVO;

/**
 * CBI 对话的消息：成功片段、错误（错误码与提示）、结束，每条写成一条 SSE 数据。
 */
public final class AIMessageHelper {

    private AIMessageHelper() {
    }

    public static String buildSuccessMsg(AiChatMessageVO vo) {
        return build(vo, false).toJSONString();
    }

    /**
     * status is forced to false even when vo.isError() is false; the code and text come from the
     * enum.
     */
    public static String buildErrorMsg(CBIErrorEnum error, AiChatMessageVO vo) {
        JSONObject msg = build(vo, false);
        msg.put("status", false);
        msg.put("errorCode", error.getErrorCode());
        msg.put("errorMsg", error.getMessage());
        return msg.toJSONString();
    }

    public static String buildFinishMsg(AiChatMessageVO vo) {
        JSONObject msg = build(vo, true);
        // The finish message carries empty content whatever vo holds.
        msg.put("content", "");
        return msg.toJSONString();
    }

    public static void writeData(String msg, PrintWriter printWriter) {
        printWriter.write(msg);
        // With an SSEPrintWriter, this flush is what makes each message a separate event.
        printWriter.flush();
    }

    private static JSONObject build(AiChatMessageVO vo, boolean finish) {
        // true gives an ordered object, so the keys serialize in the order they are put.
        JSONObject msg = new JSONObject(true);
        msg.put("requestId", vo.getRequestId());
        msg.put("sessionId", vo.getSessionId());
        msg.put("contentType", GPTMessageContentTypeEnum.TEXT.getType());
        msg.put("content", vo.getContent());
        msg.put("isFinish", finish);
        msg.put("status", !vo.isError());
        return msg;
    }
}
