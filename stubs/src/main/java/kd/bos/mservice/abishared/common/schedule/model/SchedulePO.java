// Stand-in for the shared module's stored schedule: its id and the source it runs for.
package kd.bos.mservice.abishared.common.schedule.model;

public class SchedulePO {

    private String id;
    private String sourceID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }
}
