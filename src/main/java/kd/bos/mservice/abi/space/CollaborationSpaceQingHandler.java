/*
 * Supplies the ABI side of collaboration-space checks. Two licence methods answer with fixed
 * values, and the page-scoped check goes to the shared licence checker. Preset-space permission
 * depends on whether the current user is in the Qing admin role. No method here reads the stored
 * context, executor or transaction manager.
 */
package kd.bos.mservice.abi.space;

import com.kingdee.abi.collaboration.handler.ICollaborationSpaceAppHandler;
import com.kingdee.abi.collaboration.model.AppType;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.strategy.license.ILicenceChecker;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.util.IntegratedHelper;

import kd.bos.mservice.abi.common.security.LicenseCheckerUtil;

public class CollaborationSpaceQingHandler implements ICollaborationSpaceAppHandler {
    private UserContext userContext;
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;

    public CollaborationSpaceQingHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    @Override
    public boolean hasAppLicense(String userId) {
        // Always true for any user; the licence checker is not consulted.
        return true;
    }

    @Override
    public int checkAppLicense(String userId) {
        // Always 0 for any user.
        return 0;
    }

    @Override
    public boolean checkAppLicense(String page, String userId) {
        ILicenceChecker licenseChecker = LicenseCheckerUtil.getLicenseChecker();
        // Only the boolean from the result is passed back; any other detail in LicenseCheckResult
        // is dropped.
        LicenseCheckResult licenseCheckResult = licenseChecker.checkAppLicense(page,
                userId);
        return licenseCheckResult.isHasLicense();
    }

    @Override
    public boolean checkPresetSpacePermission() throws AbstractIntegratedException {
        return IntegratedHelper.isCurrentUserInQingAdminRole();
    }

    @Override
    public AppType getAppType() {
        return AppType.ABI;
    }
}
