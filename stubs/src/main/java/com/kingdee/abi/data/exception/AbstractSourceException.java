// Stand-in for the BI engine's checked base exception of data sources.
package com.kingdee.abi.data.exception;

import com.kingdee.abi.common.exception.AbstractException;

public abstract class AbstractSourceException extends AbstractException {

    private static final long serialVersionUID = 1L;

    protected AbstractSourceException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected AbstractSourceException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
