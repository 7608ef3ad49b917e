// Stand-in for the BI engine's list of recalled field values.
package com.kingdee.abi.api.openapi.ai.response.recall;

import java.util.List;

public class FilterValuesResponses {

    public final List<FilterValuesResponse> results;

    public FilterValuesResponses(List<FilterValuesResponse> results) {
        this.results = results;
    }
}
