/*
 * Checks the three parse errors of ConfiguratorOptions and the exact messages they carry.
 */
package com.soltatra.tools.tetool.config;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConfiguratorOptionsTest {

    private static String error(String... args) {
        try {
            // An anonymous subclass with an empty run, used only to reach the protected parseArgs.
            new ConfiguratorOptions() {
                @Override
                public void run(String cmd, String[] args) {
                }
            }.parseArgs("setup", args);
        } catch (Exception e) {
            return e.getMessage();
        }
        // Getting here means the arguments parsed without error, which the test treats as a
        // failure.
        fail("no error");
        return null;
    }

    @Test
    public void badOptionsAreNamed() {
        // --server parses first, showing that valid options before an unknown one do not prevent
        // the error.
        assertEquals("setup: unknown option --nosuch", error("--server", "--nosuch"));
        assertEquals("setup: missing value for --db-host", error("--db-host"));
        assertEquals("setup: --http-port needs a number, not x", error("--http-port", "x"));
    }
}
