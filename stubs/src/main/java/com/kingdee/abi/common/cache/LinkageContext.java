// Stand-in for the BI engine's linkage context: the linkage information collected by key.
package com.kingdee.abi.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkageContext {

    private final Map<String, LinkageFormInfo> linkageFormInfos = new LinkedHashMap<>();

    public void addLinkageFormInfo(String key, LinkageFormInfo info) {
        linkageFormInfos.put(key, info);
    }

    public Map<String, LinkageFormInfo> getLinkageFormInfos() {
        return linkageFormInfos;
    }
}
