// Stand-in for the BI engine's listener told, once a row is done, whether it was deleted.
package com.kingdee.abi.api.customtable.interfaces;

public interface ITableRowDeleteListener {

    void onRowDeleted(boolean isDeleted);
}
