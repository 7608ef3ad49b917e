// Stand-in for the BI engine's data set read by the row handlers: column names and rows.
package com.kingdee.abi.data.domain.source.dataset;

import java.util.List;

public interface IQingUniteDataSet {

    List<String> getColumnNames();

    /** The next row, or null after the last. */
    Object[] nextRow();

    void close();
}
