// Stand-in for the BI engine's processor that repairs an entity's tree properties at runtime.
package com.kingdee.abi.data.model.runtime.process;

import com.kingdee.abi.data.model.designtime.Entity;

public interface ITreePropertyProcessor {

    void process(Entity entity);
}
