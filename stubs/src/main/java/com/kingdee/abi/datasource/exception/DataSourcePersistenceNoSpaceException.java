// Stand-in for the BI engine's exception: no space is left to store a data source's data.
package com.kingdee.abi.datasource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class DataSourcePersistenceNoSpaceException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceNoSpaceException(String message) {
        super(message, 2001);
    }
}
