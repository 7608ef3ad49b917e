// Stand-in for the BI engine's encrypted-data licence strategy: may a user work with encrypted data.
package com.kingdee.abi.common.strategy.license;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IEncryptDataLicenseChecker extends ICustomStrategy {

    LicenseCheckResult checkEncryptDataLicense(String userId);
}
