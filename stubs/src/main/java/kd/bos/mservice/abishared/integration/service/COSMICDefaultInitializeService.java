// Stand-in for the shared module's default initializer: the shared module has nothing of its own
// to set up here, so it only reports its start; it runs after the module's COSMICInitializeService.
package kd.bos.mservice.abishared.integration.service;

import com.kingdee.abi.common.extension.api.AbstractInitializeService;
import com.kingdee.abi.util.LogUtil;

public class COSMICDefaultInitializeService extends AbstractInitializeService {

    @Override
    public void initialize() {
        LogUtil.info("shared module initialized");
    }

    @Override
    public int initializationOrder() {
        return 2;
    }
}
