package kd.bos.mservice.abi.util;

import com.kingdee.abi.util.IMethodAnnotationInjector;

/**
 * 处理 {@code @Associate} 注解的注入器，启动时注册到引擎的 MethodInvokeUtil。
 */
public class AssociateInjector implements IMethodAnnotationInjector {
}
