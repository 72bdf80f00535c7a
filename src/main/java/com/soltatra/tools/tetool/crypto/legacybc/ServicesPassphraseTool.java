/*
 * Parses setup-style options and writes --passphrase as the services passphrase into the existing
 * channel.cfg.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.ConfiguratorOptions;

/**
 * tetool setchannelpass --passphrase NEW
 */
public class ServicesPassphraseTool extends ConfiguratorOptions {

    @Override
    public void run(String cmd, String[] args) throws Exception {
        parseArgs(cmd, args);
        // An absent or empty passphrase is refused before channel.cfg is read.
        if (m_passphrase == null || m_passphrase.length < 1) {
            throw new Exception("service passphrase must be specified");
        }
        ChannelConfigurator.update(ChannelConfigurator.PASSPHRASE_KEY, new String(m_passphrase));
    }
}
