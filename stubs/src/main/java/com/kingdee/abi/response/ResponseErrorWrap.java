// Stand-in for the BI engine's error response body: {"status":false,"errorCode":...,"errorMsg":...}.
package com.kingdee.abi.response;

public class ResponseErrorWrap {

    private final int errorCode;
    private final String errorMsg;

    public ResponseErrorWrap(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isStatus() {
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
