/*
 * Defines the query chat operations: starting a session, streaming an answer into a PrintWriter,
 * and stopping a chat, each taking the same message object.
 */
package kd.bos.mservice.abi.ai.query.service;

import java.io.PrintWriter;

import kd.bos.mservice.abi.ai.chat.model.AiChatMessageVO;

/**
 * 查询场景智能问答
 */
public interface QueryChatService {

    Object newSession(AiChatMessageVO aiChatMessageVo);

    /** 流式回答写入 printWriter */
    void chat(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter);

    void chatStop(AiChatMessageVO aiChatMessageVo);
}
