// Stand-in for the BI engine's interface of services the framework injects a UserContext into.
package com.kingdee.abi.common.context;

public interface IUserContextable {

    void setUserContext(UserContext userContext);
}
