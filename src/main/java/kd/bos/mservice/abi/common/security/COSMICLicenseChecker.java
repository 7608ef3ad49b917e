/*
 * The licence checker of the host: asks the platform's licence service whether the user holds the
 * ABI app licence for a page or entrance, and passes its answer and reason on.
 */
package kd.bos.mservice.abi.common.security;

import com.kingdee.abi.common.strategy.license.ILicenceChecker;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;

import kd.bos.servicehelper.license.LicenseServiceHelper;

public class COSMICLicenseChecker implements ILicenceChecker {

    static final String APP_ID = "abi";

    @Override
    public LicenseCheckResult checkAppLicense(String page, String userId) {
        LicenseServiceHelper.LicenseResult result = LicenseServiceHelper.checkUserAppLicense(Long.parseLong(userId), APP_ID, page);
        return new LicenseCheckResult(result.isGranted(), result.getReason());
    }

    @Override
    public String getId() {
        return ILicenceChecker.class.getName();
    }
}
