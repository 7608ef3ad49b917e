/*
 * Serves a flow-engine query chat over SSE. The request params are parsed into an AiChatMessageVO
 * and its content is decoded. A new FlowQueryChatService then writes the streamed reply through an
 * SSEPrintWriter that wraps the iterator. The iterator is finished in chat's finally block; a
 * failure first has error put the params plus an error code and message on it.
 */
package kd.bos.mservice.abi.ai.query.sse;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.common.i18n.Messages;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.abi.ai.chat.model.AiChatMessageVO;
import kd.bos.mservice.abi.ai.common.sse.ABISSEIterator;
import kd.bos.mservice.abi.ai.common.sse.AbstractABISSEService;
import kd.bos.mservice.abi.ai.common.sse.SSEPrintWriter;
import kd.bos.mservice.abi.ai.query.model.CBIErrorEnum;
import kd.bos.mservice.abi.ai.query.service.FlowQueryChatService;

/**
 * 基于flow版本引擎实现的查询SSE
 */
public class QueryFlowEngineSSEService extends AbstractABISSEService {

    private static final Log logger = LogFactory.getLog(QueryFlowEngineSSEService.class);

    private static final String BASE64_TAG = "&#base64#&";

    @Override
    protected void run(String params, ABISSEIterator iterator) {
        logger.info("sse-flow-query-params:{}", params);

        try {
            this.chat(params, iterator);
        } catch (Exception e) {
            logger.error("QueryFlowEngineSSEService-error:", e);
            this.error(params, iterator, e);
        }
    }

    private void chat(String params, ABISSEIterator iterator) {
        try {
            SSEPrintWriter printWriter = new SSEPrintWriter(iterator);
            // A fresh service for each request, so its message counter starts at zero for each
            // stream.
            FlowQueryChatService chatService = new FlowQueryChatService();

            AiChatMessageVO aiChatMessageVo = JSONObject.parseObject(params, AiChatMessageVO.class);
            aiChatMessageVo.setContent(decodeBase64Content(aiChatMessageVo.getContent()));
            // Makes sure the chat service gets an empty extend map rather than null.
            if (aiChatMessageVo.getExtend() == null) {
                aiChatMessageVo.setExtend(new HashMap<>());
            }
            chatService.chat(aiChatMessageVo, printWriter);

        } catch (Exception e) {
            logger.error("chat-error:", e);
            this.error(params, iterator, e);
        } finally {
            // Finishes the stream on every path, including a parse failure before chat starts.
            iterator.finish();
        }
    }

    private String decodeBase64Content(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 去除可能存在的&#base64#&标识符
        if (content.startsWith(BASE64_TAG)) {
            // replace removes every occurrence of the tag, not only the leading one.
            content = content.replace(BASE64_TAG, "");

            // 尝试进行Base64解码
            try {
                // Only tagged content is decoded, as UTF-8: for example, "&#base64#&aGk=" becomes
                // "hi", while tagged text that is not valid Base64 is returned unchanged.
                byte[] decodedBytes = Base64.getDecoder().decode(content.getBytes());
                content = new String(decodedBytes, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // 解码失败，保持原内容
            }
        }

        // The pattern matches newline characters and strips them from either the decoded or the
        // original text.
        return content.replaceAll("\\n",""); // 去除换行符
    }


    private void error(String msg, ABISSEIterator iterator, Exception e) {
        if (e instanceof KDBizException) {
            // The reply is the original params followed directly by the error code and its
            // message, with no separator.
            iterator.put(msg + ((KDBizException) e).getErrorCode().getCode() + ((KDBizException) e).getErrorCode().getMessage());
        } else {
            iterator.put(msg + CBIErrorEnum.SERVICE_ERROR.getErrorCode() + Messages.getMLS("cbiServiceError", "系统异常", Messages.ProjectName.MSERVICE_ABI));
        }
        iterator.finish();
    }
}
