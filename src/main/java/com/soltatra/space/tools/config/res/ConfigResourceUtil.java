package com.soltatra.space.tools.config.res;

/**
 * Anchors the configuration defaults bundled in this package.
 */
public final class ConfigResourceUtil {
    private ConfigResourceUtil() {
    }
}
