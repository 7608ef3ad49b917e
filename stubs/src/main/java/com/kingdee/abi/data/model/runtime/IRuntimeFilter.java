// Stand-in for the BI engine's runtime filter: decides on a row's values (property name to value)
// and has a readable text.
package com.kingdee.abi.data.model.runtime;

import java.util.Map;

public interface IRuntimeFilter {

    boolean accept(Map<String, Object> values);

    String getUnpushdownFilterExpress();
}
