/*
 * Checks the licence of an ABI entrance for the current user through the registered licence
 * checker. An entrance outside ABIEntranceTypeEnum is refused by an exception.
 */
package kd.bos.mservice.abi.common.security;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;

import kd.bos.mservice.abishared.common.context.IntegratedUserContext;

public final class QingLicenseHelper {

    /** The ABI entrances a licence is held for. */
    public enum ABIEntranceTypeEnum {
        WORKBENCH
    }

    private QingLicenseHelper() {
    }

    public static LicenseCheckResult checkABILicense(String entrance) {
        ABIEntranceTypeEnum entranceType = ABIEntranceTypeEnum.valueOf(entrance);
        // the current context, or else the host's current user
        UserContext context = UserContext.getCurrent() != null ? UserContext.getCurrent() : new IntegratedUserContext();
        return LicenseCheckerUtil.getLicenseChecker().checkAppLicense(entranceType.name(), context.getUserId());
    }
}
