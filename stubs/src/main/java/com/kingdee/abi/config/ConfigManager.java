// Stand-in for the BI engine's ConfigManager: answers a setting from the hooked configuration sources.
package com.kingdee.abi.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private final List<IConfigSetting> settings = new CopyOnWriteArrayList<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void hookConfigSetting(IConfigSetting setting) {
        settings.add(setting);
    }

    /** The first value a hooked source has for the key, or null. */
    public String getProperty(String key) {
        for (IConfigSetting setting : settings) {
            String value = setting.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
