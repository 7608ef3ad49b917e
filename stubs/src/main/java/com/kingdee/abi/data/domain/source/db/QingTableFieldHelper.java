// Stand-in for the BI engine's field helper of collaboration-space tables, registered at start.
package com.kingdee.abi.data.domain.source.db;

public class QingTableFieldHelper extends TableFieldHelper {
}
