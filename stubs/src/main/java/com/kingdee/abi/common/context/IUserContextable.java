// Stand-in for the BI engine's IUserContextable: a service the framework hands the request's user.
package com.kingdee.abi.common.context;

public interface IUserContextable {

    void setUserContext(UserContext userContext);
}
