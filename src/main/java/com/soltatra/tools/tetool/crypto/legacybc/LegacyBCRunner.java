package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.Command;

/**
 * Hands Main's commands on to the package-private classes of legacybc.
 */
public class LegacyBCRunner implements Command {
    public static final Command INSTALL_CONFIGURATOR = new LegacyBCRunner();

    private LegacyBCRunner() {
    }

    @Override
    public int exec(String cmdname, String[] args) throws Exception {
        // Created here so that the host name lookup happens only when setup runs.
        return new InstallConfigurator().exec(cmdname, args);
    }
}
