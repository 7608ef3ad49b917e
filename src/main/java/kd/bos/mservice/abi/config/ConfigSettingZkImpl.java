/*
 * Answers each config key with the JVM system property of the same name, or with null when none is
 * set.
 */
package kd.bos.mservice.abi.config;

import com.kingdee.abi.config.IConfigSetting;

/**
 * 从平台配置中读取 ABI 配置项，挂到引擎的 ConfigManager 上。平台配置以系统属性的形式提供。
 */
public class ConfigSettingZkImpl implements IConfigSetting {

    @Override
    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
