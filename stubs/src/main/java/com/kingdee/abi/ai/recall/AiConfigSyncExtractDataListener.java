// Stand-in for the BI engine's AI configuration sync listener, registered with ExtractDataListenerRegistry at start.
package com.kingdee.abi.ai.recall;

import com.kingdee.abi.table.event.IExtractDataListener;

public class AiConfigSyncExtractDataListener implements IExtractDataListener {
}
