/*
 * Drives the tetool launcher through Tetool.run against a temporary tw.home and checks exit codes
 * and output. It covers a missing or unknown subcommand, a Command class installed as a plugin,
 * the run subcommand, and the refusal of import when the security audit log is enabled.
 */
package com.soltatra.tools.tetool.config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LauncherTest {
    /**
     * Once installed under this class name, the plugin is listed and run as the import subcommand
     * below.
     */
    private static final String BULK_IMPORT = "com.soltatra.tools.tetool.server.BulkImportTool";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * The plugin echoes the subcommand name and its arguments, and throws IllegalStateException
     * when the first argument is "fail", so one class covers both the success and the failure
     * path.
     */
    private File installBulkImport() throws Exception {
        File twHome = m_folder.getRoot();
        Tetool.installPlugin(twHome, BULK_IMPORT, "package com.soltatra.tools.tetool.server;\n"
            + "public class BulkImportTool implements com.soltatra.tools.tetool.config.Command {\n"
            + "  public int exec(String cmd, String[] args) {\n"
            + "    if (args.length > 0 && args[0].equals(\"fail\")) throw new IllegalStateException(\"broken\");\n"
            + "    System.out.println(\"ran \" + cmd + \" \" + String.join(\",\", args));\n"
            + "    return 0;\n"
            + "  }\n"
            + "}\n");
        return twHome;
    }

    @Test
    public void noSubcommandPrintsUsageAndFails() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot());
        assertEquals(1, result.m_exit);
        // The usage text lists each subcommand, setchannelpass among them, indented by two tabs.
        assertTrue(result.m_output.contains("\t\tsetchannelpass"));
        assertTrue(result.m_output.contains("No subcommand specified!"));
    }

    @Test
    public void unknownSubcommandPrintsUsageAndFails() throws Exception {
        Tetool result = Tetool.run(m_folder.getRoot(), "nosuch");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("Usage: tetool subcommand"));
        assertTrue(result.m_output.contains("Unknown subcommand: nosuch"));
    }

    @Test
    public void commandClassUnderLibIsListedAndRun() throws Exception {
        File twHome = installBulkImport();
        // With the plugin installed, the usage listing gains import.
        assertTrue(Tetool.run(twHome).m_output.contains("\t\timport"));

        // cmd arrives as "import", and the remaining arguments pass through in order.
        Tetool result = Tetool.run(twHome, "import", "a", "b");
        assertEquals(0, result.m_exit);
        assertTrue(result.m_output.contains("ran import a,b"));

        // An exception thrown from exec gives exit 1 and prints its stack trace, including the
        // plugin's own exec frame.
        result = Tetool.run(twHome, "import", "fail");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("java.lang.IllegalStateException: broken"));
        assertTrue(result.m_output.contains("at " + BULK_IMPORT + ".exec"));
    }

    @Test
    public void hiddenRunCallsStaticMain() throws Exception {
        File twHome = m_folder.getRoot();
        Tetool.installPlugin(twHome, "demo.Hello", "package demo;\n"
            + "public class Hello {\n"
            + "  public static void main(String[] args) { System.out.println(\"hello \" + String.join(\",\", args)); }\n"
            + "}\n");
        // run takes a class name and calls that class's static main with the arguments after it.
        Tetool result = Tetool.run(twHome, "run", "demo.Hello", "x", "y");
        assertEquals(0, result.m_exit);
        assertTrue(result.m_output.contains("hello x,y"));
    }

    @Test
    public void importIsRefusedUnderCommonCriteria() throws Exception {
        File twHome = installBulkImport();
        // With tw.securityAuditLog.enabled set to true through the extra -D list, import is
        // refused with exit 1 and the plugin never prints.
        Tetool result = Tetool.run(twHome, Arrays.asList("-Dtw.securityAuditLog.enabled=true"), "import", "a");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("the 'import' subcommand is disabled because TE is configured for Common Criteria"));
        assertFalse(result.m_output.contains("ran import"));
    }
}
