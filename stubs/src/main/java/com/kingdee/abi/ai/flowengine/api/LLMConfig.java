// Stand-in for the flow engine's LLMConfig: which model an LLM node asks, its timeout and token cap.
package com.kingdee.abi.ai.flowengine.api;

public class LLMConfig {

    private final String number;
    private final String model;
    private final long timeout;
    private int maxToken = 4096;

    public LLMConfig(String number, String model, long timeout) {
        this.number = number;
        this.model = model;
        this.timeout = timeout;
    }

    public String getNumber() {
        return number;
    }

    public String getModel() {
        return model;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getMaxToken() {
        return maxToken;
    }

    public void setMaxToken(int maxToken) {
        this.maxToken = maxToken;
    }
}
