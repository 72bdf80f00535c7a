/*
 * Checks that setchannelpass and setdatabasepass each replace their own value in
 * data/security/channel.cfg and keep the other checked values. A setup run first creates the file
 * with passphrase old, database password a and host h.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.Tetool;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static com.soltatra.tools.tetool.config.Tetool.assertProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PassphraseToolsTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File m_channelCfg;

    /**
     * Runs before every test, so each test starts from the same freshly set up folder.
     */
    @Before
    public void setUp() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--passphrase", "old", "--db-host", "db",
            "--db-pass", "a", "--hostname", "h");
        assertEquals(result.m_output, 0, result.m_exit);
        m_channelCfg = new File(m_folder.getRoot(), "data/security/channel.cfg");
    }

    @Test
    public void setchannelpassReplacesThePassphrase() throws Exception {
        assertEquals(0, Tetool.run(m_folder.getRoot(), "setchannelpass", "--passphrase", "new").m_exit);
        // The database password and host must survive the passphrase change.
        assertProperties(m_channelCfg, "tw.services.passphrase=new", "tw.database.password=a", "tw.services.host=h");
    }

    @Test
    public void setdatabasepassReplacesThePassword() throws Exception {
        assertEquals(0, Tetool.run(m_folder.getRoot(), "setdatabasepass", "--db-pass", "b").m_exit);
        assertProperties(m_channelCfg, "tw.database.password=b", "tw.services.passphrase=old");
    }

    @Test
    public void missingPassphraseFailsAndChangesNothing() throws Exception {
        // The raw bytes are kept so the file can be compared exactly after the failed run.
        byte[] before = Files.readAllBytes(m_channelCfg.toPath());
        Tetool result = Tetool.run(m_folder.getRoot(), "setchannelpass");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("service passphrase must be specified"));
        // The bytes are compared as text so that a mismatch prints readable contents.
        assertEquals(new String(before, "UTF-8"), new String(Files.readAllBytes(m_channelCfg.toPath()), "UTF-8"));
    }
}
