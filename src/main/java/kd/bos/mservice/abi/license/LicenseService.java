/*
 * Runs the ABI license check through QingLicenseHelper.checkABILicense in two forms: one
 * serializes the result as a success-wrapped byte response, the other returns it directly. The
 * setters store the injected context, transaction and executor.
 */
package kd.bos.mservice.abi.license;

import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBAccessable;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.LogUtil;

import java.util.Map;

import kd.bos.mservice.abi.common.security.QingLicenseHelper;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;

public class LicenseService implements IUserContextable, IDBAccessable {
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Exceptions never escape: a failure is logged and sent as a success-wrapped
     * LicenseCheckResult with false, so callers must read the result's flag, not the wrapper.
     */
    public byte[] checkABILicense(Map<String, String> params) {
        try {
            // A missing "entrance" key gives null, which goes to the helper unchanged.
            String entrance = params.get("entrance");
            return ResponseUtil.output(new ResponseSuccessWrap(QingLicenseHelper.checkABILicense(entrance)));
        } catch (Exception e) {
            LogUtil.error("check license error", e);
            return ResponseUtil.output(new ResponseSuccessWrap(new LicenseCheckResult(false, "check license error:" + e.getMessage())));
        }
    }

    /**
     * The previous current context is not restored, and unlike checkABILicense any exception from
     * the helper propagates to the caller.
     */
    public LicenseCheckResult checkABILicenseByEntrance(String entrance) {
        // make a new integrated user context the current one
        UserContext.setCurrent(new IntegratedUserContext());
        return QingLicenseHelper.checkABILicense(entrance);
    }
}
