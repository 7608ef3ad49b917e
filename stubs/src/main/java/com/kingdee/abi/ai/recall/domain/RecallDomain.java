// Stand-in for the BI engine's recall domain: what the AI reads of a subject's data.
package com.kingdee.abi.ai.recall.domain;

import java.sql.SQLException;
import java.util.List;

import com.kingdee.abi.ai.recall.param.GetDatasetInfoParam;
import com.kingdee.abi.ai.recall.param.RecallFilterValuesParam;
import com.kingdee.abi.ai.recall.param.SqlExecuteParam;
import com.kingdee.abi.api.openapi.ai.response.recall.DatasetInfoResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.FilterValuesResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.SqlExecuteResponse;

public interface RecallDomain {

    DatasetInfoResponse getDatasetInfo(GetDatasetInfoParam param) throws SQLException;

    List<FilterValuesResponse> recallFilterValues(List<RecallFilterValuesParam> params);

    SqlExecuteResponse sqlExecute(SqlExecuteParam param) throws SQLException;
}
