// Stand-in for the BI engine's box of a source table: its source and its entities.
package com.kingdee.abi.data.model.designtime;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.common.xml.IXmlElement;
import com.kingdee.abi.data.exception.ModelParseException;

public class SourceTableBox {

    private String tableId;
    private AbstractSource source;
    private final List<AbstractEntity> entities = new ArrayList<>();

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public AbstractSource getSource() {
        return source;
    }

    public void setSource(AbstractSource source) {
        this.source = source;
    }

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    /** The stand-in keeps boxes in the database (see SourceTableDomain), not as XML. */
    public void fromEntityXml(IXmlElement element) throws ModelParseException {
        throw new ModelParseException("box XML is not kept: " + element.getName());
    }
}
