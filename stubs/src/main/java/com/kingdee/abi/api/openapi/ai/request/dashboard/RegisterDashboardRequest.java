// Stand-in for the BI engine's request to register a dashboard and its queries.
package com.kingdee.abi.api.openapi.ai.request.dashboard;

import java.util.List;

public class RegisterDashboardRequest {

    public String dashboardId;
    public String subjectId;
    public String sessionId;
    public String name;
    public List<QueryEntry> queries;

    public String getDashboardId() {
        return dashboardId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public List<QueryEntry> getQueries() {
        return queries;
    }

    /** A query of the dashboard; patchMode "mergeFilterParams" patches an existing one. */
    public static class QueryEntry {

        public String queryKey;
        public String queryType;
        public String sqlTemplate;
        public List<ParamEntry> filterParams;
        public List<String> linkageDimensions;
        public String patchMode;

        public String getQueryKey() {
            return queryKey;
        }

        public String getQueryType() {
            return queryType;
        }

        public String getSqlTemplate() {
            return sqlTemplate;
        }

        public List<ParamEntry> getFilterParams() {
            return filterParams;
        }

        public List<String> getLinkageDimensions() {
            return linkageDimensions;
        }

        public String getPatchMode() {
            return patchMode;
        }
    }

    /** A filter parameter: data type code "0".."2", operator code "0".."5". */
    public static class ParamEntry {

        public String paramName;
        public String dbField;
        public String dataType;
        public String operator;
        public Boolean required;

        public String getParamName() {
            return paramName;
        }

        public String getDbField() {
            return dbField;
        }

        public String getDataType() {
            return dataType;
        }

        public String getOperator() {
            return operator;
        }

        public Boolean getRequired() {
            return required;
        }
    }
}
