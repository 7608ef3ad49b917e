// Stand-in for the BI engine's table meta given to meta processors: the metadata and its key.
package com.kingdee.abi.api.customtable.model;

import kd.bos.entity.qing.QingMeta;

public class TableMetaObject {

    private final QingMeta qingMeta;
    private final TableMetaKey metaKey;

    public TableMetaObject(QingMeta qingMeta, TableMetaKey metaKey) {
        this.qingMeta = qingMeta;
        this.metaKey = metaKey;
    }
}
