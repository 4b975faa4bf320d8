package net.midemex.service;

import java.util.Map;

/**
 * Holds the app's config values by name.
 */
public class ConfigService {
    private final Map<String, String> configs;

    public ConfigService(Map<String, String> configs) {
        this.configs = configs;
    }

    /**
     * Returns the value of that name, or null where there is none.
     */
    public String getConfigWithName(String name) {
        return configs.get(name);
    }
}
