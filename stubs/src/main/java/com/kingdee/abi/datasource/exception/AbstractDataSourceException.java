// Stand-in for the BI engine's checked base exception of data-source failures.
package com.kingdee.abi.datasource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public abstract class AbstractDataSourceException extends AbstractException {

    private static final long serialVersionUID = 1L;

    protected AbstractDataSourceException(String message, int errorCode) {
        super(message, errorCode);
    }
}
