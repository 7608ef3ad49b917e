// Stand-in for the BI engine's exception: the file storage is past its limit.
package com.kingdee.abi.filesystem.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class QingFileStorageLimitException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public QingFileStorageLimitException(String message) {
        super(message, 2002);
    }
}
