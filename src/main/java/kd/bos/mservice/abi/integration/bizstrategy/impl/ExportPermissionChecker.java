/*
 * Export-permission checker that implements only getId, returning the interface's class name; all
 * other behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IExportPermissionChecker;

/**
 * 平台侧的导出权限策略，启动时注册到引擎。
 */
public class ExportPermissionChecker implements IExportPermissionChecker {

    @Override
    public String getId() {
        return IExportPermissionChecker.class.getName();
    }
}
