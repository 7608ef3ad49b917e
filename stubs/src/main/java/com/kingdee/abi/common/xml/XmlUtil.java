// Stand-in for the BI engine's XmlUtil: the root element of an XML stream (JDK DOM).
package com.kingdee.abi.common.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XmlUtil {

    private XmlUtil() {
    }

    public static IXmlElement loadRootElement(InputStream stream) throws XmlParsingException {
        try {
            String name = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement()
                    .getTagName();
            return () -> name;
        } catch (Exception e) {
            throw new XmlParsingException(e.getMessage(), e);
        }
    }
}
