// Stand-in for the BI engine's database-center source domain (its tables are not part of this module).
package com.kingdee.abi.data.domain.source.bizmeta;

public class DBCenterSourceDomain extends AbstractBizMetaSourceDomain {
}
