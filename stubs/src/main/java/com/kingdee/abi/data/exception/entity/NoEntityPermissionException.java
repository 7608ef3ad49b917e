// Stand-in for the BI engine's NoEntityPermissionException.
package com.kingdee.abi.data.exception.entity;

public class NoEntityPermissionException extends EntityException {

    private static final long serialVersionUID = 1L;

    public NoEntityPermissionException(String message) {
        super(message, null, 1301);
    }
}
