// Stand-in for the BI engine's schema statistics cache listener, registered with ExtractDataListenerRegistry at start.
package com.kingdee.abi.ai.metadata;

import com.kingdee.abi.table.event.IExtractDataListener;

public class SchemaStatsCacheExtractDataListener implements IExtractDataListener {
}
