// Stand-in for the BI engine's passcode access to harness server management: opened with the
// passcode (system property abi.harness.passcode) for the current user, kept in the global session
// store for abi.harness.access.minutes (default 10) minutes, each renewal starting them again.
package com.kingdee.abi.ai.harness.domain;

import java.util.concurrent.TimeUnit;

import com.kingdee.abi.common.session.IGlobalSession;
import com.kingdee.abi.common.session.SessionUtil;

import kd.bos.context.RequestContext;

public class PasscodeAccess {

    private static String key() {
        return "abi:harness:server:access:" + RequestContext.get().getCurrUserId();
    }

    public boolean hasActiveAccess() {
        return SessionUtil.getGlobalSessionImpl().get(key()) != null;
    }

    /** Opens the access when enabling with the right passcode, closes it otherwise; answers whether it is open. */
    public boolean updateAccess(boolean enable, String passcode) {
        String expected = System.getProperty("abi.harness.passcode");
        IGlobalSession global = SessionUtil.getGlobalSessionImpl();
        if (enable && expected != null && expected.equals(passcode)) {
            global.put(key(), "1");
            renewAccess();
            return true;
        }
        global.remove(key());
        return false;
    }

    public void renewAccess() {
        if (hasActiveAccess()) {
            SessionUtil.getGlobalSessionImpl().expireAfter(key(), Long.getLong("abi.harness.access.minutes", 10L), TimeUnit.MINUTES);
        }
    }
}
