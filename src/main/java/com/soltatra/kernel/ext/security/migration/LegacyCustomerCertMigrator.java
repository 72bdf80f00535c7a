/*
 * Loads the shared trust store or starts an empty one, adds every file in the legacy folder as a
 * trusted certificate, writes the store back, and then renames the folder to
 * customer-certs.migrated. Because of the rename, a later call finds no folder and returns at
 * once.
 */
package com.soltatra.kernel.ext.security.migration;

import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Moves the certificates left in the legacy customer-certs folder into the trust store, once.
 */
public class LegacyCustomerCertMigrator {
    private static final String LEGACY_CERTS_PATH = "${tw.home}/data/security/customer-certs";

    public void migrate() throws Exception {
        File certsDir = ConfFileUtil.getFile(LEGACY_CERTS_PATH);
        File[] certFiles = certsDir.listFiles();
        // listFiles gives null when the folder is missing or is not a directory, which is the
        // normal state after a migration.
        if (certFiles == null) {
            return;
        }
        char[] password = TrustStoreInitializer.TRUST_STORE_PASSWORD.toCharArray();
        File storeFile = ConfFileUtil.getFile(TrustStoreInitializer.TRUST_STORE_PATH);
        KeyStore store = KeyStore.getInstance(TrustStoreInitializer.TRUST_STORE_TYPE);
        if (storeFile.isFile()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, password);
            }
        } else {
            // Loading from a null stream makes a new empty store, and the store call below creates
            // the file.
            store.load(null, password);
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File certFile : certFiles) {
            try (InputStream in = new FileInputStream(certFile)) {
                // The alias is the file name, and an existing trusted-certificate entry of that
                // name is overwritten. A file that is neither DER nor PEM X.509 throws here,
                // before the store is written or the folder renamed.
                store.setCertificateEntry(certFile.getName(), factory.generateCertificate(in));
            }
        }
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, password);
        }

        File migratedDir = new File(certsDir.getPath() + ".migrated");
        // The store has already been written by now, so a failed rename leaves the certificates in
        // both places.
        if (!certsDir.renameTo(migratedDir)) {
            throw new IOException("Failed to rename " + certsDir + " to " + migratedDir);
        }
    }
}
