// Stand-in for the shared module's job parameter of a scheduled source-table extraction.
package kd.bos.mservice.abishared.common.schedule.model;

import com.kingdee.abi.schedule.model.AbstractJobParam;

public class SourceTableExtractDataJobParam extends AbstractJobParam {

    private String subjectId;

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
