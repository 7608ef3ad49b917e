// Stand-in for the BI engine's linkage (drill-to-form) information of an entity.
package com.kingdee.abi.common.cache;

import java.util.List;

public class LinkageFormInfo {

    private final String appId;
    private final String entityNumber;
    private final String primaryKeyHead;
    private final List<String> formNumbers;
    private final boolean enabled;

    public LinkageFormInfo(String appId, String entityNumber, String primaryKeyHead, List<String> formNumbers,
            boolean enabled) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.primaryKeyHead = primaryKeyHead;
        this.formNumbers = formNumbers;
        this.enabled = enabled;
    }

    public List<String> getFormNumbers() {
        return formNumbers;
    }
}
