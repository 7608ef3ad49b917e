// Stand-in for the BI engine's DirectSqlValidationException: an unchecked rejection of direct SQL.
package com.kingdee.abi.ai.recall.domain.support;

public class DirectSqlValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DirectSqlValidationException(String message) {
        super(message);
    }
}
