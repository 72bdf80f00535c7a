/*
 * commit first writes agent.properties. Then, only after backUpConfFile has named an existing
 * file, it rewrites that file with replacement values for keys it already holds.
 */
package com.soltatra.space.tools.config.editors;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Edits data/config/agent.properties and applies getReplacementProps() to the backed-up conf file.
 */
public class Version7Editor extends AbstractConfEditor {
    private File m_confFile;

    public Version7Editor() {
        super("${tw.home}/data/config/agent.properties");
    }

    public void backUpConfFile(String path) throws IOException {
        m_confFile = copyToBackup(path);
    }

    protected Properties getReplacementProps() {
        return new Properties();
    }

    @Override
    public void commit() throws IOException {
        super.commit();
        // Without a prior backUpConfFile call, or once that file is gone, only agent.properties is
        // written.
        if (m_confFile == null || !m_confFile.isFile()) {
            return;
        }
        PropertiesFile conf = new PropertiesFile();
        conf.load(m_confFile);
        Properties replacements = getReplacementProps();
        for (String key : replacements.stringPropertyNames()) {
            // Replacements never add a key; with the empty Properties returned here, no value
            // changes.
            if (conf.get(key) != null) {
                conf.put(key, replacements.getProperty(key));
            }
        }
        conf.store(m_confFile);
    }
}
