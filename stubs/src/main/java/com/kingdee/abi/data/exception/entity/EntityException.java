// Stand-in for the BI engine's base of entity exceptions: a source exception naming the entity's
// full path.
package com.kingdee.abi.data.exception.entity;

import com.kingdee.abi.data.exception.AbstractSourceException;

public abstract class EntityException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    private String entityFullPath;

    protected EntityException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    public String getEntityFullPath() {
        return entityFullPath;
    }

    public void setEntityFullPath(String entityFullPath) {
        this.entityFullPath = entityFullPath;
    }
}
