// Stand-in for the BI engine's progress of an extraction: the rows written so far.
package com.kingdee.abi.data.model.runtime;

public class ProgressProcessor {

    private long rows;

    public void addRows(long count) {
        rows += count;
    }
}
