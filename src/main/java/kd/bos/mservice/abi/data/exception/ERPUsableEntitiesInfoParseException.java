/*
 * Data source exception for a failed parse of usable entity info; the message is a fixed prefix
 * plus the cause's message.
 */
package kd.bos.mservice.abi.data.exception;

import com.kingdee.abi.data.exception.AbstractSourceException;

/**
 * 可用业务实体信息解析失败
 */
public class ERPUsableEntitiesInfoParseException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    public ERPUsableEntitiesInfoParseException(Throwable cause) {
        super("parse usable entities info failed: " + cause.getMessage(), cause, 1203);
    }
}
