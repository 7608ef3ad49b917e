// Stand-in for the BI engine's database-center source.
package com.kingdee.abi.data.model.designtime.source;

import com.kingdee.abi.data.model.designtime.AbstractSource;

public class DBCenterSource extends AbstractSource {
}
