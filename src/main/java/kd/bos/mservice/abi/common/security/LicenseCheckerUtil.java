/*
 * Hands out the licence checker registered with the engine's strategy registry.
 */
package kd.bos.mservice.abi.common.security;

import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.strategy.license.ILicenceChecker;

public final class LicenseCheckerUtil {

    private LicenseCheckerUtil() {
    }

    public static ILicenceChecker getLicenseChecker() {
        return CustomStrategyRegistrar.getStrategy(ILicenceChecker.class);
    }
}
