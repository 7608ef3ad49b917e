// Stand-in for the BI engine's licence strategy: does a user hold the licence of a page or entrance.
package com.kingdee.abi.common.strategy.license;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface ILicenceChecker extends ICustomStrategy {

    LicenseCheckResult checkAppLicense(String page, String userId);
}
