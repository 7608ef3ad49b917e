// Stand-in for the BI engine's entity error information: state, code, text and entity name.
package com.kingdee.abi.data.model.designtime;

public class EntityErrorInfo {

    private final EntityErrorState errorState;
    private int errorCode;
    private String errorDesc;
    private String entityName;

    public EntityErrorInfo(EntityErrorState errorState) {
        this.errorState = errorState;
    }

    public EntityErrorState getErrorState() {
        return errorState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
