// Stand-in for the BI engine's method-annotation injector type, registered with MethodInvokeUtil.
package com.kingdee.abi.util;

public interface IMethodAnnotationInjector {
}
