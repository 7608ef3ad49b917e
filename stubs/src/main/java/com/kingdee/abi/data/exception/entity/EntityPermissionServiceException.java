// Stand-in for the BI engine's EntityPermissionServiceException.
package com.kingdee.abi.data.exception.entity;

public class EntityPermissionServiceException extends EntityException {

    private static final long serialVersionUID = 1L;

    public EntityPermissionServiceException(String message) {
        super(message, null, 1302);
    }
}
