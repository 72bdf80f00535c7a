/*
 * Runs setup in a child process against an empty or pre-seeded tw.home, then checks the folders,
 * properties files and config backups it leaves. Agent installs pass the server host and ports.
 * Server installs go through serverInstall, which first writes conf files so that backup,
 * replacement and removal can be observed. The reinstall and failure tests check that existing
 * files, or an empty folder, stay as they were.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.Tetool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static com.soltatra.tools.tetool.config.Tetool.assertProperties;
import static com.soltatra.tools.tetool.config.Tetool.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SetupTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File file(String path) {
        return new File(m_folder.getRoot(), path);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    /**
     * Creates any missing parent folders first, because Files.write does not create them.
     */
    private void write(String path, String text) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Seeds server.conf, agent.conf, an aap.conf with its .default and a changedata page, then
     * runs a full server setup that must exit 0.
     */
    private void serverInstall() throws Exception {
        write("bin/server.conf", "server=1\n");
        write("bin/agent.conf", "agent=1\n");
        write("axon-access-point/bin/aap.conf", "old\n");
        write("axon-access-point/bin/aap.conf.default", "new\n");
        write("data/tomcat/webapps/changedata/index.jsp", "x\n");
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--server", "--passphrase", "p", "--hostname", "te.example", "--ip-addr", "127.0.0.1",
            "--http-port", "8080", "--db-host", "db", "--db-type", "sqlserver2000", "--db-port", "1433",
            "--db-user", "u", "--db-pass", "pw");
        assertEquals(result.m_output, 0, result.m_exit);
    }

    @Test
    public void agentInstall() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--passphrase", "p", "--server-host", "srv", "--server-port", "9898",
            "--local-port", "9900");
        assertEquals(result.m_output, 0, result.m_exit);
        // The folder name is the assertion message, so a failure says which folder is missing.
        for (String dir : new String[] {"tmp", "data/log", "data/security", "data/agent", "data/config"}) {
            assertTrue(dir, file(dir).isDirectory());
        }
        // An agent-only setup leaves out data/scripts, which a server setup creates.
        assertFalse(file("data/scripts").exists());
        assertProperties(file("data/security/channel.cfg"), "tw.services.passphrase=p");
        assertProperties(file("data/config/security.properties"), "tw.fips.enabled=false");
        assertTrue(read("bin/wrapper-license.conf").startsWith("#"));
        assertProperties(file("data/config/agent.properties"),
            "tw.server.host=srv", "tw.server.port=9898", "tw.local.port=9900");
    }

    @Test
    public void serverInstallWithDatabase() throws Exception {
        serverInstall();
        // The type sqlserver2000 is expected as sqlserver with the readpast flag set. The broker
        // uri contains '=', so assertProperties must keep it whole.
        assertProperties(file("data/config/server.properties"), "tw.server.host=te.example",
            "tw.rpc.interfaceAddr=127.0.0.1", "webserver.http.port=8080", "tw.database.host=db",
            "tw.database.port=1433", "tw.database.type=sqlserver", "tw.database.tds.useReadpast=true",
            "tw.broker.uri=failover:(tcp://localhost:61616)?startupMaxReconnectAttempts=10000");
        // Port 9899 was not passed, so setup supplies this local port for a server install.
        assertProperties(file("data/config/agent.properties"), "tw.local.port=9899", "tw.server.host=te.example");
        assertProperties(file("data/security/channel.cfg"), "tw.database.password=pw");
        // The old conf files are kept as .bak. aap.conf is replaced by its .default, and its
        // previous text moves to aap.conf.bak.
        assertEquals("server=1\n", read("bin/server.conf.bak"));
        assertEquals("agent=1\n", read("bin/agent.conf.bak"));
        assertEquals("new\n", read("axon-access-point/bin/aap.conf"));
        assertEquals("old\n", read("axon-access-point/bin/aap.conf.bak"));
        // The changedata webapp folder seeded earlier must be removed.
        assertFalse(file("data/tomcat/webapps/changedata").exists());
        assertTrue(file("data/scripts").isDirectory());
    }

    @Test
    public void reinstallKeepsChannelCfgAndExistingValues() throws Exception {
        serverInstall();
        String channelCfg = read("data/security/channel.cfg");
        // This second run gives no passphrase and a new port, 9090.
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--server", "--http-port", "9090");
        assertEquals(result.m_output, 0, result.m_exit);
        assertTrue(result.m_output.contains("Found existing channel.cfg; will not overwrite the file."));
        assertEquals(channelCfg, read("data/security/channel.cfg"));
        // The port stays 8080, so values already in the files win over the new option;
        // agent.properties holds the same port.
        assertProperties(file("data/config/server.properties"), "webserver.http.port=8080");
        assertProperties(file("data/config/agent.properties"), "webserver.http.port=8080");
    }

    @Test
    public void freshInstallWithoutPassphraseFailsBeforeMakingFolders() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--server-host", "srv");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("service passphrase must be specified"));
        // No files or folders may be left in tw.home when setup rejects the options.
        assertEquals(0, m_folder.getRoot().list().length);
    }

    @Test
    public void undefinedDatabaseHostWritesNoDatabaseSettings() throws Exception {
        // The host literal undefined must suppress the database user and password, even though
        // both are given.
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--server", "--passphrase", "p", "--db-host", "undefined", "--db-pass", "pw",
            "--db-user", "u");
        assertEquals(result.m_output, 0, result.m_exit);
        assertNull(properties(file("data/config/server.properties")).getProperty("tw.database.user"));
        assertNull(properties(file("data/security/channel.cfg")).getProperty("tw.database.password"));
    }
}
