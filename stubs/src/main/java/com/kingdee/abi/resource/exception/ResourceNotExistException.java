// Stand-in for the BI engine's exception for a resource id that names no resource.
package com.kingdee.abi.resource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class ResourceNotExistException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public ResourceNotExistException(String resourceId) {
        super("resource not exist: " + resourceId, 1001);
    }
}
