// Stand-in for the BI engine's entity error states.
package com.kingdee.abi.data.model.designtime;

public enum EntityErrorState {
    TABLENOTEXIST, DATA_CENTER_APP_ERROR
}
