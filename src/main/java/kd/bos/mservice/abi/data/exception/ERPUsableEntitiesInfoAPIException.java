/*
 * Data source exception for a failed fetch of usable entity info; the cause's message is appended
 * to a fixed English prefix.
 */
package kd.bos.mservice.abi.data.exception;

import com.kingdee.abi.data.exception.AbstractSourceException;

/**
 * 获取可用业务实体信息失败
 */
public class ERPUsableEntitiesInfoAPIException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    public ERPUsableEntitiesInfoAPIException(Throwable cause) {
        super("get usable entities info failed: " + cause.getMessage(), cause, 1202);
    }
}
