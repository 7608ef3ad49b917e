// Stand-in for the BI engine's dataset-info parameters: a subject, its tables ("table") and fields
// ("table.field") asked for; none listed means all.
package com.kingdee.abi.ai.recall.param;

import java.util.List;

public class GetDatasetInfoParam {

    public final String subjectId;
    public final List<String> tablePaths;
    public final List<String> fieldPaths;

    public GetDatasetInfoParam(String subjectId, List<String> tablePaths, List<String> fieldPaths) {
        this.subjectId = subjectId;
        this.tablePaths = tablePaths;
        this.fieldPaths = fieldPaths;
    }
}
