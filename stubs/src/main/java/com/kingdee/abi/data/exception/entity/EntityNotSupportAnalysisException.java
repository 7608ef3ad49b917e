// Stand-in for the BI engine's EntityNotSupportAnalysisException.
package com.kingdee.abi.data.exception.entity;

public class EntityNotSupportAnalysisException extends EntityException {

    private static final long serialVersionUID = 1L;

    public EntityNotSupportAnalysisException(String message) {
        super(message, null, 1303);
    }
}
