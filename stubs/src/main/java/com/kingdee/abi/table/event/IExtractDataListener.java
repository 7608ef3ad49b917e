// Stand-in for the BI engine's listener type, told after a table's data is extracted.
package com.kingdee.abi.table.event;

public interface IExtractDataListener {
}
