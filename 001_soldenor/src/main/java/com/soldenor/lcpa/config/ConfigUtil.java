/*
 * Typed read-only access to Spring Environment properties; each getter returns null when the key
 * is absent.
 */
package com.soldenor.lcpa.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ConfigUtil {
    private final Environment environment;

    @Autowired
    public ConfigUtil(final Environment environment) {
        this.environment = environment;
    }

    /**
     * A value that cannot be converted, such as "abc", makes Environment throw rather than return
     * null.
     */
    public Integer getIntFromConfig(final String key) {
        return environment.getProperty(key, Integer.class);
    }

    public String getStrFromConfig(final String key) {
        return environment.getProperty(key);
    }

    public Boolean getBooleanFromConfig(final String key) {
        return environment.getProperty(key, Boolean.class);
    }
}
