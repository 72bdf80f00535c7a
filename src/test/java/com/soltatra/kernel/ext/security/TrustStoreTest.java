/*
 * Runs tetool end to end against a temporary tw.home seeded with legacy customer certificates. One
 * test shows that running a command moves them into the PKCS12 trust store and points
 * javax.net.ssl.trustStore at it. The other shows that a file that is not a certificate fails the
 * run before anything is written.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.tools.tetool.config.Tetool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrustStoreTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Exports a new self-signed certificate in DER, or in PEM with pem.
     */
    private void makeCertificate(File certFile, boolean pem) throws Exception {
        // Shared by both keytool calls. The certificate's file name becomes its alias, and gen.p12
        // in the temporary folder is a scratch keystore holding every generated key pair.
        List<String> store = new ArrayList<String>(Arrays.asList("-alias", certFile.getName(),
            "-storepass", "secret1", "-keystore", new File(m_folder.getRoot(), "gen.p12").getPath()));
        keytool(store, "-genkeypair", "-keyalg", "EC", "-dname", "CN=" + certFile.getName());
        if (pem) {
            // Added only before the export, so keytool writes Base64 PEM instead of binary DER.
            store.add("-rfc");
        }
        keytool(store, "-exportcert", "-file", certFile.getPath());
    }

    private static void keytool(List<String> store, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        // The action and its options come before the shared keystore options; a nonzero keytool
        // exit fails the test.
        command.addAll(store);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
    }

    @Test
    public void legacyCertificatesMoveIntoTheTrustStoreThatCommandsUse() throws Exception {
        File twHome = m_folder.newFolder("home");
        File certsDir = new File(twHome, "data/security/customer-certs");
        certsDir.mkdirs();
        makeCertificate(new File(certsDir, "first.der"), false);
        makeCertificate(new File(certsDir, "second.pem"), true);
        Tetool.installPlugin(twHome, "demo.ShowTrust", "package demo;\n"
            + "public class ShowTrust {\n"
            + "  public static void main(String[] args) {\n"
            + "    System.out.println(\"trust=\" + System.getProperty(\"javax.net.ssl.trustStore\"));\n"
            + "  }\n"
            + "}\n");

        // The plugin's main prints the trustStore property it sees, so the assertion below shows
        // the property was set before that main ran.
        Tetool result = Tetool.run(twHome, "run", "demo.ShowTrust");
        assertEquals(result.m_output, 0, result.m_exit);
        File storeFile = new File(twHome, "data/security/truststore");
        assertTrue(result.m_output.contains("trust=" + storeFile.getAbsolutePath()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) {
            store.load(in, "changeit".toCharArray());
        }
        List<String> aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        // Both the DER file and the PEM file were parsed, each stored under its file name as
        // alias.
        assertEquals(Arrays.asList("first.der", "second.pem"), aliases);
        assertTrue(store.isCertificateEntry("second.pem"));
        // The legacy folder is renamed rather than deleted.
        assertFalse(certsDir.exists());
        assertTrue(new File(twHome, "data/security/customer-certs.migrated").isDirectory());
    }

    @Test
    public void fileThatIsNotACertificateStopsTheCommand() throws Exception {
        File twHome = m_folder.getRoot();
        File certsDir = new File(twHome, "data/security/customer-certs");
        certsDir.mkdirs();
        Files.write(new File(certsDir, "bad.crt").toPath(), "not a certificate".getBytes("UTF-8"));

        // The bad file makes the run exit 1 with the CertificateException in its output.
        // security.properties is never written, so the fips command itself did not run.
        Tetool result = Tetool.run(twHome, "fips", "--enable");
        assertEquals(1, result.m_exit);
        assertTrue(result.m_output.contains("java.security.cert.CertificateException"));
        // The folder stays in place, so the migration is attempted again on the next run.
        assertTrue(certsDir.isDirectory());
        assertFalse(new File(twHome, "data/security/truststore").exists());
        assertFalse(new File(twHome, "data/config/security.properties").exists());
    }
}
