/*
 * configure writes a complete channel.cfg from setup's values, while update rewrites one key of
 * the existing file and keeps the rest.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Writes channel.cfg, which holds the services passphrase and the database password.
 */
class ChannelConfigurator {
    static final String CHANNEL_CFG_PATH = "${tw.home}/data/security/channel.cfg";
    static final String PASSPHRASE_KEY = "tw.services.passphrase";
    static final String DATABASE_PASSWORD_KEY = "tw.database.password";

    /**
     * This is never loaded from disk, so the file configure writes holds only the keys set on this
     * object and replaces any earlier contents.
     */
    private final PropertiesFile m_props = new PropertiesFile();
    private boolean m_verbose;

    void configure(int timeout, String dbpass, char[] passphrase, boolean verbose, String hostname)
        throws IOException {
        m_verbose = verbose;
        set(PASSPHRASE_KEY, new String(passphrase));
        set("tw.services.host", hostname);
        // Integer.MIN_VALUE is ConfiguratorOptions' mark for an unset --timeout, so no timeout
        // line is written then.
        if (timeout != Integer.MIN_VALUE) {
            set("tw.services.timeout", "" + timeout);
        }
        // A null dbpass leaves the password key out of the written file entirely.
        if (dbpass != null) {
            set(DATABASE_PASSWORD_KEY, dbpass);
        }
        m_props.store(ConfFileUtil.getFile(CHANNEL_CFG_PATH));
    }

    private void set(String key, String val) {
        // Verbose output names each key but never prints its value.
        if (m_verbose) {
            System.out.println("Writing " + key + " to channel.cfg");
        }
        m_props.put(key, val);
    }

    /**
     * Replaces one value in an existing channel.cfg and keeps its other lines.
     */
    static void update(String key, String val) throws IOException {
        File file = ConfFileUtil.getFile(CHANNEL_CFG_PATH);
        PropertiesFile props = new PropertiesFile();
        // load throws IOException when channel.cfg does not exist, so update needs a file already
        // written by configure or otherwise present.
        props.load(file);
        props.put(key, val);
        props.store(file);
    }
}
