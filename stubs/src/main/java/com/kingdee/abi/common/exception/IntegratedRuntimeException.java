// Stand-in for the BI engine's unchecked integration exception.
package com.kingdee.abi.common.exception;

public class IntegratedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IntegratedRuntimeException(String message) {
        super(message);
    }
}
