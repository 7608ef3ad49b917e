// Stand-in for the BI engine's recalled values of one field.
package com.kingdee.abi.api.openapi.ai.response.recall;

import java.util.List;

public class FilterValuesResponse {

    public String tableName;
    public String field;
    public String query;
    public List<Object> values;
}
