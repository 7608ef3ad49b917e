/*
 * Checks that an app exists and is enabled by reading its enable flag from the metadata tables. It
 * throws AppPermException with a different message for a missing app and for a disabled one.
 */
package kd.bos.mservice.abi.util;

import com.kingdee.abi.common.exception.AbstractException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 应用相关工具
 */
public class AppUtil {

    /**
     * 应用不存在或已停用时不可使用
     */
    public static void checkAppPerm(String appNumber) throws AbstractException {
        // The argument is matched against both the app number and the app id, and only the first
        // row is read. A flag of "1" maps to true, any other flag to false, and no row to null.
        Boolean enabled = DB.query(DBRoute.meta, "SELECT fenable FROM t_meta_bizapp WHERE fnumber = ? OR fid = ?",
                new Object[]{appNumber, appNumber}, rs -> rs.next() ? "1".equals(rs.getString(1)) : null);
        if (enabled == null) {
            throw new AppPermException("应用[" + appNumber + "]不存在");
        }
        if (!enabled) {
            throw new AppPermException("应用[" + appNumber + "]已停用");
        }
    }

    /**
     * 应用不可使用
     */
    public static class AppPermException extends AbstractException {

        private static final long serialVersionUID = 1L;

        AppPermException(String message) {
            // Both failures carry error code 1206.
            super(message, 1206);
        }
    }
}
