// Stand-in for the BI engine's subject data-modelling exception.
package com.kingdee.abi.data.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class SubjectDataModelingException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public SubjectDataModelingException(String message, Throwable cause) {
        super(message, cause, 1401);
    }
}
