// Stand-in for the BI engine's XML element.
package com.kingdee.abi.common.xml;

public interface IXmlElement {

    String getName();
}
