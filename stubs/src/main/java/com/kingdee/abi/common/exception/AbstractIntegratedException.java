// Stand-in for the BI engine's checked base exception of the integration layer.
package com.kingdee.abi.common.exception;

public abstract class AbstractIntegratedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    protected AbstractIntegratedException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected AbstractIntegratedException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }
}
