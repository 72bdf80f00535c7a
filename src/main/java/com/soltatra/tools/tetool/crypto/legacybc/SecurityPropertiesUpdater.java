/*
 * Builds the result in one PropertiesFile from the bundled resource and the existing file, then
 * writes it back with a single store.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.res.ConfigResourceUtil;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfStreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Writes data/config/NAME from the bundled resource NAME, or adds the bundled keys that an
 * existing file lacks, keeping its own values.
 */
class SecurityPropertiesUpdater {
    private final String m_name;

    SecurityPropertiesUpdater(String name) {
        m_name = name;
    }

    void createOrUpdate() throws IOException {
        File file = ConfFileUtil.getFile("${tw.home}/data/config/" + m_name);
        PropertiesFile props = new PropertiesFile();
        InputStream in = ConfigResourceUtil.class.getResourceAsStream(m_name);
        try {
            if (file.isFile()) {
                // Bundled key lines go in first, then the file's lines merge over them. The file's
                // keys replace bundled values in place, and its comments and extra keys follow.
                // For example, bundled "a=1, b=2" with file "# c, b=9" gives a=1, b=9, # c.
                props.loadSansComments(in);
                props.load(file);
            } else {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } finally {
            // Closes the resource stream on both paths; close ignores null and any close error.
            ConfStreamUtil.close(in);
        }
        props.store(file);
    }
}
