// Stand-in for the BI engine's exception: the data source's stored data is past its size limit.
package com.kingdee.abi.datasource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class DataSourcePersistenceSizeLimitedException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceSizeLimitedException(String message) {
        super(message, 2001);
    }
}
