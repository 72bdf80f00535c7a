/*
 * Runs the fips and setup commands in a child process against a fresh tw.home. It checks the FIPS
 * flag in data/config/security.properties and the messages the tool prints.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.tools.tetool.config.Tetool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static com.soltatra.tools.tetool.config.Tetool.assertProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FipsTest {
    /**
     * TemporaryFolder gives each test an empty directory, which serves as tw.home and is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private void assertFipsEnabled() throws Exception {
        assertProperties(new File(m_folder.getRoot(), "data/config/security.properties"), "tw.fips.enabled=true");
    }

    @Test
    public void enableTurnsFipsOnOnce() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "fips", "--enable");
        // The child's output is the assertion message, so a failure shows what the tool printed.
        assertEquals(result.m_output, 0, result.m_exit);
        assertFipsEnabled();
        assertTrue(result.m_output.contains("FIPS mode is enabled."));

        // A second enable must still exit 0 but report that FIPS was already on.
        result = Tetool.run(m_folder.getRoot(), "fips", "--enable");
        assertEquals(0, result.m_exit);
        assertTrue(result.m_output.contains("FIPS mode is already enabled."));
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "fips");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("Usage: tetool fips --enable"));
        // Printing usage must not create the properties file.
        assertFalse(new File(m_folder.getRoot(), "data/config/security.properties").exists());
    }

    @Test
    public void setupWithFipsTurnsFipsOn() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "setup", "--passphrase", "p", "--fips");
        assertEquals(result.m_output, 0, result.m_exit);
        assertFipsEnabled();
    }
}
