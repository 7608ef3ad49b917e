/*
 * Data source exception for an app that cannot be used, raised with its own fixed error code.
 */
package kd.bos.mservice.abi.data.exception;

import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.data.exception.AbstractSourceException;

/**
 * 应用不可用(无权限或已停用)的数据源异常
 */
public class AppErrorDataSourceException extends AbstractSourceException {

    private static final long serialVersionUID = 1L;

    private AppErrorDataSourceException(String message, Throwable cause) {
        super(message, cause, 1205);
    }

    /**
     * The only way to build this exception: the message joins the app number with the cause's
     * message.
     */
    public static AppErrorDataSourceException getAppException(AbstractException cause, String appNumber) {
        return new AppErrorDataSourceException("应用[" + appNumber + "]不可用：" + cause.getMessage(), cause);
    }
}
