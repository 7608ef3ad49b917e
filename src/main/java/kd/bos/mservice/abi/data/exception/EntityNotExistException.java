/*
 * Data source exception for a missing entity table, built from a message alone with its own fixed
 * error code.
 */
package kd.bos.mservice.abi.data.exception;

import com.kingdee.abi.data.exception.AbstractSourceException;

/**
 * 实体表不存在
 */
public class EntityNotExistException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    public EntityNotExistException(String message) {
        super(message, 1204);
    }
}
