// Stand-in for the BI engine's per-app handler of collaboration spaces: licences and preset spaces.
package com.kingdee.abi.collaboration.handler;

import com.kingdee.abi.collaboration.model.AppType;
import com.kingdee.abi.common.exception.AbstractIntegratedException;

public interface ICollaborationSpaceAppHandler {

    boolean hasAppLicense(String userId);

    int checkAppLicense(String userId);

    boolean checkAppLicense(String page, String userId);

    boolean checkPresetSpacePermission() throws AbstractIntegratedException;

    AppType getAppType();
}
