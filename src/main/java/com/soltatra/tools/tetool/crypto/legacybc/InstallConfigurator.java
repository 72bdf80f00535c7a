/*
 * Performs install or reinstall configuration from parsed command-line options. It first checks
 * that a passphrase was given when needed and creates the data directories. It then updates
 * security properties, writes the wrapper license, and creates channel.cfg only when it is absent.
 * For server installs it also refreshes server-side files and edits server.properties. For all
 * installs it edits agent.properties, and it can finally enable FIPS mode. Each properties edit
 * goes through ConfigSetter, which loads bundled defaults and any existing file into the editor's
 * PropertiesFile and then applies option values. An option value is skipped when unset, meaning
 * null or Integer.MIN_VALUE, and also, for non-overriding calls, when the key already has a value.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.ext.util.FileUtil;
import com.soltatra.space.kernel.SpaceKernelConfig;
import com.soltatra.space.tools.config.editors.AbstractConfEditor;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.editors.ServerConfEditor;
import com.soltatra.space.tools.config.editors.Version7Editor;
import com.soltatra.space.tools.config.res.ConfigResourceUtil;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfStreamUtil;
import com.soltatra.space.tools.config.util.ConfUtils;
import com.soltatra.tools.tetool.config.ConfiguratorOptions;
import com.soltatra.tools.tetool.crypto.fips.FipsCommand;
import com.soltatra.tools.tetool.util.VersionNumber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

class InstallConfigurator extends ConfiguratorOptions {
    /**
     * Services port assumed in server mode when none is given; the agent on a server takes the
     * next port, 9899.
     */
    private static final int DEFAULT_SERVICES_PORT = 9898;
    private static final String WRAPPER_LICENSE_RESOURCE = "wrapper-license.conf";
    /**
     * Placeholder path handed to ConfFileUtil.getFile; the file sits in the bin directory under
     * tw.home.
     */
    private static final String WRAPPER_LICENSE_PATH = "${tw.home}${/}bin${/}" + WRAPPER_LICENSE_RESOURCE;

    /**
     * Set before options are parsed, so it is the default for the host-related properties below.
     */
    public InstallConfigurator() {
        m_hostname = SpaceKernelConfig.getInstance().getLocalFqdn();
    }

    @Override
    public void run(String cmd, String[] args) throws Exception {
        // Validation needs parsed options, and validateOptions checks for channel.cfg, so a
        // passphrase is only required on a fresh install.
        parseArgs(cmd, args);
        validateOptions();
        validateDirs();

        new SecurityPropertiesUpdater("security.properties").createOrUpdate();

        // Passed to ChannelConfigurator only when a database host was given; otherwise null.
        String dbpass = null;
        if (isDatabaseHostSet()) {
            dbpass = m_dbPass;
        }

        // Rewritten on every run from the bundled resource, replacing any existing file.
        extractWrapperLicense();

        if (isReinstall()) {
            System.out.println("Found existing channel.cfg; will not overwrite the file. "
                + "If you need to change the services passphrase, please use 'tetool setchannelpass'.");
        } else {
            System.out.println("The channel.cfg file does not exist; creating it.");
            // Reached only when channel.cfg is not a regular file, the same test that made the
            // passphrase mandatory.
            new ChannelConfigurator().configure(m_timeout, dbpass, m_passphrase, m_verbose, m_hostname);
        }

        if (m_server) {
            new SecurityPropertiesUpdater("agent.security").createOrUpdate();
            removeExplodedTeDataApiWar();

            // Each file is replaced by its ".default" sibling when one exists; see
            // backupAndLaydownNewDefaultFor.
            backupAndLaydownNewDefaultFor(ConfFileUtil.getFile("${tw.home}/axon-access-point/bin/aap.conf"));
            backupAndLaydownNewDefaultFor(
                ConfFileUtil.getFile("${tw.home}/axon-access-point/config/activemq/activemq-tw.xml"));

            ServerConfEditor serverConfEditor = new ServerConfEditor();
            // The backup is taken before any property is changed; nothing is written until commit
            // below.
            serverConfEditor.backUpFile("${tw.home}/bin/server.conf");
            new ConfigSetter("server.properties", serverConfEditor.getPropertiesFile()) {
                @Override
                public void configProps() {
                    // Override false: these keys keep any value already present, so a reinstall
                    // keeps the existing address, ports and host names.
                    setIfNeeded("tw.rpc.interfaceAddr", m_ipAddr, false);

                    setIfNeeded("webserver.http.port", m_httpPort, false);
                    setIfNeeded("webserver.https.port", m_httpsPort, false);

                    // Uses the overriding form, so any existing value is replaced by the empty
                    // string.
                    setIfNeeded("space.bootstrapables", "");

                    setIfNeeded("tw.local.port", m_localPort, false);
                    setIfNeeded("tw.server.port", m_serverPort, false);

                    // Overriding form: the broker URI is always reset to this value.
                    setIfNeeded("tw.broker.uri", "failover:(tcp://localhost:61616)?startupMaxReconnectAttempts=10000",
                        true);

                    setIfNeeded("java.rmi.server.hostname", m_hostname, false);
                    setIfNeeded("tw.server.host", m_hostname, false);
                    setIfNeeded("webserver.hostname", m_hostname, false);

                    // configure database parameters if supplied
                    if (isDatabaseHostSet()) {
                        // These use the overriding form, replacing stored database settings with
                        // the supplied ones.
                        setIfNeeded("tw.database.host", m_dbHost);
                        setIfNeeded("tw.database.path", m_dbPath);
                        setIfNeeded("tw.database.port", m_dbPort);
                        setIfNeeded("tw.database.user", m_dbUser);

                        // any sqlserver variant is stored as "sqlserver"
                        if (m_dbType != null && m_dbType.startsWith("sqlserver")) {
                            setIfNeeded("tw.database.type", "sqlserver");
                            if (m_dbType.endsWith("2000")) {
                                setIfNeeded("tw.database.tds.useReadpast", "true");
                            }
                        } else {
                            setIfNeeded("tw.database.type", m_dbType);
                        }

                        setIfNeeded("tw.database.service", m_dbService);
                    }

                }
            }.config();
            // Writes the edited server properties; without it the ConfigSetter changes are not
            // saved.
            serverConfEditor.commit();
        }

        Version7Editor agentConfEditor = new Version7Editor() {
            @Override
            protected Properties getReplacementProps() {
                Properties retval = super.getReplacementProps();
                if (m_server) {
                    retval.setProperty("", "");
                }
                return retval;
            }
        };
        // agent.conf is backed up for both agent and server installs before agent.properties is
        // edited.
        agentConfEditor.backUpConfFile("${tw.home}/bin/agent.conf");

        // Set server host
        String serverHostName =
            (m_serverHost != null ? m_serverHost : m_server && m_hostname != null && m_ipAddr != null ? m_hostname
                    : m_serverHost);

        // serverHostName is the --server-host value when given; otherwise, on a server install
        // with hostname and IP address both set, the own hostname; otherwise null, which
        // setIfNeeded skips.
        new ConfigSetter("agent.properties", agentConfEditor.getPropertiesFile()) {
            @Override
            public void configProps() {
                setIfNeeded("tw.server.host", serverHostName);
                setIfNeeded("tw.server.port", m_serverPort);
                // The generator port is written only when eg.data exists under data/agent.
                if (isEventGeneratorInstalled()) {
                    setIfNeeded("tw.agent.generator.port", m_rtmPort);
                }
                // Integer.MIN_VALUE marks an unset port. On a server, unset becomes 9898 + 1 =
                // 9899 and 9000 becomes 9001; on an agent-only install an unset port is skipped.
                int localPort = m_localPort;
                if (m_server) {
                    if (localPort == Integer.MIN_VALUE) {
                        localPort = DEFAULT_SERVICES_PORT;
                    }
                    localPort++;
                }
                setIfNeeded("tw.local.port", localPort);
                setIfNeeded("tw.proxy.host", m_proxyHost);
                setIfNeeded("tw.proxy.port", m_proxyPort);
                // Unlike the ports above, HTTP ports keep existing agent values.
                setIfNeeded("webserver.http.port", m_httpPort, false);
                setIfNeeded("webserver.https.port", m_httpsPort, false);
            }
        }.config();
        agentConfEditor.commit();

        // FIPS is enabled only when requested and not already active, by running the fips command
        // with "--enable".
        if (!CypherModuleAdapter.isFipsModeEnabled()) {
            if (m_fips) {
                new FipsCommand().exec("fips", new String[] {"--enable"});
            }
        }
    }

    /**
     * Removes the exploded changedata webapp under
     * ${tw.home}/data/tomcat/webapps/changedata and its work area under
     * ${tw.home}/data/tomcat/work/Standalone/localhost/changedata, if present.
     * 
     * @throws IOException if a deletion fails
     */
    private void removeExplodedTeDataApiWar() throws IOException {
        File explodedTeDataApiWar = new File(ConfFileUtil.getTWHome(), "data/tomcat/webapps/changedata");
        if (explodedTeDataApiWar.exists()) {
            FileUtil.deleteRecursively(explodedTeDataApiWar);
        }

        File teDataApiJspClasses = new File(ConfFileUtil.getTWHome(), "data/tomcat/work/Standalone/localhost/changedata");
        if (teDataApiJspClasses.exists()) {
            FileUtil.deleteRecursively(teDataApiJspClasses);
        }
    }

    /**
     * Uses the file with ".default" appended as the replacement; without it the current file is
     * left untouched.
     */
    private void backupAndLaydownNewDefaultFor(File configFile) {
        File defaultConfigFile = new File(configFile.getAbsolutePath() + ".default");

        if (!defaultConfigFile.exists()) {
            System.out.printf("WARNING: new %s doesn't exist, no need to backup %s%n", defaultConfigFile, configFile);
            return;
        }

        // The current file is moved to its backup first, so the default can take its name.
        AbstractConfEditor.renameToBackup(configFile);

        // A failed rename only prints a warning; the method does not throw.
        if (!defaultConfigFile.renameTo(configFile)) {
            System.out.println("WARNING: unable to rename " + defaultConfigFile);
        }
    }

    private boolean upgradingFromBefore850() {
        return isUpgradeFromVersionSet()
            && new VersionNumber("8.5.0").isNewerThan(new VersionNumber(m_upgradeFromVersion));
    }

    private void extractWrapperLicense() throws IOException {
        List<String> lines = ConfUtils.extractToList(WRAPPER_LICENSE_RESOURCE);
        File licenseFile = ConfFileUtil.getFile(WRAPPER_LICENSE_PATH);
        ConfFileUtil.writeToFile(licenseFile, lines);
    }

    /**
     * A reinstall is detected purely by channel.cfg existing as a regular file.
     */
    private boolean isReinstall() {
        return ConfFileUtil.getFile("${tw.home}/data/security/channel.cfg").isFile();
    }

    private boolean isEventGeneratorInstalled() {
        return ConfFileUtil.getFile("${tw.home}/data/agent/eg.data").isFile();
    }

    /**
     * Null, blank or whitespace-only values and "undefined" in any case all count as no host; for
     * example "  " and "UNDEFINED" both give false.
     */
    private boolean isDatabaseHostSet() {
        return (m_dbHost != null) && (m_dbHost.trim().length() >= 1) && !"undefined".equalsIgnoreCase(m_dbHost);
    }

    private boolean isUpgradeFromVersionSet() {
        return (m_upgradeFromVersion != null) && (m_upgradeFromVersion.trim().length() >= 1)
            && !"undefined".equalsIgnoreCase(m_upgradeFromVersion);
    }

    private void validateOptions() throws Exception {
        if (passphraseIsRequiredButNotProvided()) {
            throw new Exception("service passphrase must be specified");
        }
    }

    private boolean passphraseIsRequiredButNotProvided() {
        // An empty passphrase array counts as missing; on a reinstall no passphrase is needed at
        // all.
        return !isReinstall() && (m_passphrase == null || m_passphrase.length < 1);
    }

    /**
     * Runs before anything is written, so a directory failure stops the install early.
     */
    private void validateDirs() throws IOException {
        File twhome = ConfFileUtil.getTWHome();

        // Make sure the necessary directories exist
        ensureDirectoryExists(new File(twhome, "tmp"));
        ensureDirectoryExists(new File(twhome, "data/log"));
        ensureDirectoryExists(new File(twhome, "data/security"));
        ensureDirectoryExists(new File(twhome, "data/agent"));
        ensureDirectoryExists(new File(twhome, "data/config"));

        // servers also need the scripts dir
        if (m_server) {
            ensureDirectoryExists(new File(twhome, "data/scripts"));
        }
    }

    private void ensureDirectoryExists(File dir) throws IOException {
        if (m_verbose)
            System.out.print("Ensuring \"" + dir + "\" exists ... ");
        // mkdirs returns false when the directory already exists, so the result is checked with
        // exists and isDirectory; a regular file at that path raises IOException.
        dir.mkdirs();
        if (!dir.exists() || !dir.isDirectory()) {
            if (m_verbose)
                System.out.println("failed.");
            throw new IOException("Failed to create/validate folder at " + dir.getAbsolutePath());
        }
        if (m_verbose)
            System.out.println("done.");
    }

    /**
     * Inner class, so configProps overrides can read the outer option fields directly.
     */
    private class ConfigSetter {
        /**
         * Default resources are looked up relative to this class.
         */
        private Class m_resloader = ConfigResourceUtil.class;
        private String m_propsName;
        protected File m_file;
        protected PropertiesFile m_props;

        public ConfigSetter(String propsName, PropertiesFile props) {
            // Only read as the existing configuration; writing is left to the owning editor's
            // commit.
            m_file = ConfFileUtil.getFile("${tw.home}/data/config/" + propsName);
            m_propsName = propsName;
            m_props = props;
        }

        public PropertiesFile config() throws IOException {
            // Bundled defaults are always loaded first without comments. The existing file is then
            // loaded, or, if there is none, the same resource again with its comments. Option
            // values are applied last.
            loadResourceInto(m_propsName, m_resloader, false);

            if (m_file.isFile()) {
                loadFileInto(m_file);
            } else {
                loadResourceInto(m_propsName, m_resloader, true); // load in defaults
            }

            configProps();

            return m_props;
        }

        public void loadFileInto(File file) throws IOException {
            m_props.load(file);
        }

        /**
         * With comments the resource is read as text through load; without them the byte stream
         * goes to loadSansComments.
         */
        public void loadResourceInto(String resource, Class resloader, boolean comments) throws IOException {
            if (comments) {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(resloader.getResourceAsStream(resource)));
                    m_props.load(in);
                } finally {
                    ConfStreamUtil.close(in);
                }
            } else {
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(resloader.getResourceAsStream(resource));
                    m_props.loadSansComments(in);
                } finally {
                    ConfStreamUtil.close(in);
                }
            }

        }

        /**
         * The int forms treat Integer.MIN_VALUE as unset and convert other values to their decimal
         * string.
         */
        protected void setIfNeeded(String key, int val) {
            setIfNeeded(key, val, true);
        }

        protected void setIfNeeded(String key, int val, boolean override) {
            if (val == Integer.MIN_VALUE) {
                return;
            }
            setIfNeeded(key, "" + val, override);
        }

        /**
         * Two-argument forms override existing values.
         */
        protected void setIfNeeded(String key, String val) {
            setIfNeeded(key, val, true);
        }

        protected void setIfNeeded(String key, String val, boolean override) {
            if (val == null) {
                return;
            }
            // Non-overriding calls leave a key alone when it already has a value; null values are
            // never written.
            if (!override && m_props.get(key) != null) {
                return;
            }
            m_props.put(key, val);
        }

        /**
         * Empty hook that each anonymous subclass overrides; config calls it after all loading.
         */
        public void configProps() {
        }

    }

}
