// Stand-in for the BI engine's relation between two entities of a model.
package com.kingdee.abi.data.model.designtime;

public class Relation {

    public enum Related {
        From1ToN
    }

    private String fromEntity;
    private String fromProperty;
    private boolean fromPointKeepFifthWheel;
    private String toEntity;
    private String toProperty;
    private boolean toPointKeepFifthWheel;
    private Related related;

    public String getFromEntity() {
        return fromEntity;
    }

    public void setFromEntity(String fromEntity) {
        this.fromEntity = fromEntity;
    }

    public String getFromProperty() {
        return fromProperty;
    }

    public void setFromProperty(String fromProperty) {
        this.fromProperty = fromProperty;
    }

    public void setFromPointKeepFifthWheel(boolean fromPointKeepFifthWheel) {
        this.fromPointKeepFifthWheel = fromPointKeepFifthWheel;
    }

    public void setToEntity(String toEntity) {
        this.toEntity = toEntity;
    }

    public String getToProperty() {
        return toProperty;
    }

    public void setToProperty(String toProperty) {
        this.toProperty = toProperty;
    }

    public void setToPointKeepFifthWheel(boolean toPointKeepFifthWheel) {
        this.toPointKeepFifthWheel = toPointKeepFifthWheel;
    }

    public Related getRelated() {
        return related;
    }

    public void setRelated(Related related) {
        this.related = related;
    }
}
