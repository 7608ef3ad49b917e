// Stand-in for the flow engine's MessageEvent: one streamed piece of a node's answer.
package com.kingdee.abi.ai.flowengine.event;

import com.alibaba.fastjson.JSONObject;

public class MessageEvent {

    private final String nodeId;
    private final String content;

    public MessageEvent(String nodeId, String content) {
        this.nodeId = nodeId;
        this.content = content;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject(true);
        json.put("eventType", "MessageEvent");
        json.put("nodeId", nodeId);
        json.put("content", content);
        return json.toJSONString();
    }
}
