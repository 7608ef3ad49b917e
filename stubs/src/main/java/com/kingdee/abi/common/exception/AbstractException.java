// Stand-in for the BI engine's checked base exception, carrying a numeric error code.
package com.kingdee.abi.common.exception;

public abstract class AbstractException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    protected AbstractException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    protected AbstractException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    protected AbstractException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
