// Stand-in for the BI engine's success response body: {"status":true,"data":...}.
package com.kingdee.abi.response;

public class ResponseSuccessWrap {

    private final Object data;

    public ResponseSuccessWrap(Object data) {
        this.data = data;
    }

    public boolean isStatus() {
        return true;
    }

    public Object getData() {
        return data;
    }
}
