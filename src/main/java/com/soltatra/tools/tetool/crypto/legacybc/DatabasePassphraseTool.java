/*
 * Parses setup-style options and stores --db-pass as the database password in the existing
 * channel.cfg.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.ConfiguratorOptions;

/**
 * tetool setdatabasepass --db-pass NEW
 */
public class DatabasePassphraseTool extends ConfiguratorOptions {

    @Override
    public void run(String cmd, String[] args) throws Exception {
        parseArgs(cmd, args);
        // An absent or empty password is refused before channel.cfg is read.
        if (m_dbPass == null || m_dbPass.isEmpty()) {
            throw new Exception("database password must be specified");
        }
        ChannelConfigurator.update(ChannelConfigurator.DATABASE_PASSWORD_KEY, m_dbPass);
    }
}
