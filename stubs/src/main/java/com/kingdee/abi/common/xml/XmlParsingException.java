// Stand-in for the BI engine's XML parsing exception.
package com.kingdee.abi.common.xml;

public class XmlParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
