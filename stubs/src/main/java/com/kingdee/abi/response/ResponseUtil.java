// Stand-in for the BI engine's ResponseUtil: turns a response body into the UTF-8 bytes sent back.
package com.kingdee.abi.response;

import java.nio.charset.StandardCharsets;

import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;

public final class ResponseUtil {

    private ResponseUtil() {
    }

    public static byte[] output(String body) {
        return body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] output(ResponseSuccessWrap wrap) {
        return output(JsonUtil.encodeToString(wrap));
    }

    public static byte[] output(ResponseErrorWrap wrap) {
        return output(JsonUtil.encodeToString(wrap));
    }

    public static byte[] output(Throwable e) {
        LogUtil.error(e);
        int code = e instanceof AbstractException ? ((AbstractException) e).getErrorCode() : -1;
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        return output(new ResponseErrorWrap(code, message));
    }
}
