// Stand-in for the BI engine's exception of a runtime permission that cannot be had.
package com.kingdee.abi.table.exception;

public class RuntimePermissionConvertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final RuntimePermissionConvertException NO_PERMISSION = new RuntimePermissionConvertException("no permission");

    public RuntimePermissionConvertException(String message) {
        super(message);
    }
}
