/*
 * Data source for a business entity, holding the full app path and the entity title, each set
 * after construction.
 */
package kd.bos.mservice.abi.data.model;

import com.kingdee.abi.data.model.designtime.AbstractSource;

/**
 * 业务实体数据源：应用全路径与实体标题
 */
public class ERPCloudEntitySource extends AbstractSource {

    private String cloudApp;
    private String entityTitle;

    public String getCloudApp() {
        return cloudApp;
    }

    public void setCloudApp(String cloudApp) {
        this.cloudApp = cloudApp;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public void setEntityTitle(String entityTitle) {
        this.entityTitle = entityTitle;
    }
}
