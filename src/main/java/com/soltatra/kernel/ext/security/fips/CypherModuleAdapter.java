/*
 * Reads the FIPS switch from security.properties under tw.home afresh on each call, with no
 * caching.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CypherModuleAdapter {
    public static final String SECURITY_PROPERTIES_PATH = "${tw.home}/data/config/security.properties";
    public static final String FIPS_ENABLED_KEY = "tw.fips.enabled";

    /**
     * True when security.properties says tw.fips.enabled=true.
     */
    public static boolean isFipsModeEnabled() throws IOException {
        File file = ConfFileUtil.getFile(SECURITY_PROPERTIES_PATH);
        // A missing file or a directory at that path counts as off; an unreadable file still
        // throws IOException.
        if (!file.isFile()) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        // parseBoolean ignores case and yields false for a missing key, so "TRUE" enables FIPS but
        // "yes" or "1" does not.
        return Boolean.parseBoolean(props.getProperty(FIPS_ENABLED_KEY));
    }
}
