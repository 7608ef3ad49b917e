/*
 * Copies OpenAPI filter-value retrieval requests into recall parameters field by field: query,
 * space id, subject id, table name, field and topK.
 */
package kd.bos.mservice.abi.ai.service.util;

import com.kingdee.abi.ai.recall.param.RecallFilterValuesParam;
import com.kingdee.abi.api.openapi.ai.request.RetrieveFilterValuesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AiServiceRequestConverter {

    private AiServiceRequestConverter() {
    }

    public static List<RecallFilterValuesParam> toRecallFilterValuesParams(List<RetrieveFilterValuesRequest> requests) {
        // A null or empty input returns the immutable Collections.emptyList, so callers must not
        // add to the result in that case.
        if (requests == null || requests.isEmpty()) {
            return Collections.emptyList();
        }
        // Presized to the input size because each request, null included, adds exactly one entry.
        List<RecallFilterValuesParam> params = new ArrayList<RecallFilterValuesParam>(requests.size());
        for (RetrieveFilterValuesRequest request : requests) {
            // A null request becomes a null entry, so the output keeps the same positions as the
            // input list.
            if (request == null) {
                params.add(null);
                continue;
            }
            RecallFilterValuesParam param = new RecallFilterValuesParam();
            param.setQuery(request.getQuery());
            param.setSpaceId(request.getSpaceId());
            param.setSubjectId(request.getSubjectId());
            param.setTableName(request.getTableName());
            param.setField(request.getField());
            param.setTopK(request.getTopK());
            params.add(param);
        }
        return params;
    }
}
