// Stand-in for the flow engine's Response: whether a flow run succeeded, its error and its outputs.
package com.kingdee.abi.ai.flowengine.api;

import java.util.Map;

public class Response {

    private final boolean success;
    private final String errorMessage;
    private final Map<String, Object> outputs;

    public Response(boolean success, String errorMessage, Map<String, Object> outputs) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.outputs = outputs;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "Response{success=" + success + ", errorMessage=" + errorMessage + ", outputs=" + outputs + "}";
    }
}
