// Stand-in for the BI engine's configuration source interface, hooked into ConfigManager.
package com.kingdee.abi.config;

public interface IConfigSetting {

    String getProperty(String key);
}
