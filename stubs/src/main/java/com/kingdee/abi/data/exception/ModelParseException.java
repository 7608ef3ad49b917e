// Stand-in for the BI engine's model parse exception.
package com.kingdee.abi.data.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class ModelParseException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public ModelParseException(String message) {
        super(message, 1402);
    }
}
