// Stand-in for the BI engine's exception of a failed data source write.
package com.kingdee.abi.datasource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class DataSourcePersistenceException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceException(String message, Throwable cause) {
        super(message, cause, 1501);
    }
}
