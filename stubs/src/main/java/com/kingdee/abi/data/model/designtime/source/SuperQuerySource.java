// Stand-in for the BI engine's advanced-query source.
package com.kingdee.abi.data.model.designtime.source;

import com.kingdee.abi.data.model.designtime.AbstractSource;

public class SuperQuerySource extends AbstractSource {
}
