// Stand-in for the BI engine's access interceptor type.
package com.kingdee.abi.access;

public interface IAccessInterceptor {
}
