/*
 * The engine's encrypted-data licence strategy on the host: asks the platform's licence service
 * whether the user holds the ABI app licence for encrypted data.
 */
package kd.bos.mservice.abi.common.security;

import com.kingdee.abi.common.strategy.license.IEncryptDataLicenseChecker;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;

import kd.bos.servicehelper.license.LicenseServiceHelper;

public class EncryptDataLicenseCheckerImpl implements IEncryptDataLicenseChecker {

    private static final String ENCRYPT_DATA = "encryptData";

    @Override
    public LicenseCheckResult checkEncryptDataLicense(String userId) {
        LicenseServiceHelper.LicenseResult result = LicenseServiceHelper.checkUserAppLicense(Long.parseLong(userId), COSMICLicenseChecker.APP_ID, ENCRYPT_DATA);
        return new LicenseCheckResult(result.isGranted(), result.getReason());
    }

    @Override
    public String getId() {
        return IEncryptDataLicenseChecker.class.getName();
    }
}
