/*
 * Data source exception for a failure to parse a business entity, carrying its own fixed error
 * code and the cause.
 */
package kd.bos.mservice.abi.data.exception;

import com.kingdee.abi.data.exception.AbstractSourceException;

/**
 * 业务实体解析异常
 */
public class ERPEntityParseException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    public ERPEntityParseException(String message, Throwable cause) {
        super(message, cause, 1201);
    }
}
