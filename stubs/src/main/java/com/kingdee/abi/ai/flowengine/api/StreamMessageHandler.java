// Stand-in for the flow engine's StreamMessageHandler: receives a run's streamed events and its end.
package com.kingdee.abi.ai.flowengine.api;

import com.kingdee.abi.ai.flowengine.event.MessageEvent;

public interface StreamMessageHandler {

    void onMessageEvent(MessageEvent messageEvent);

    void onFinished(Response response);
}
