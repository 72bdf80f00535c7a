/*
 * Sets the three javax.net.ssl trust store system properties to the PKCS12 store under tw.home,
 * which the JDK's default TLS trust manager reads when it is first set up. When no regular file is
 * at that path, the properties are left as they were.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;

/**
 * Points the JVM's TLS trust at the install's trust store, when there is one.
 */
public class TrustStoreInitializer {
    public static final String TRUST_STORE_PATH = "${tw.home}/data/security/truststore";
    public static final String TRUST_STORE_TYPE = "PKCS12";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    public void initialize() {
        File store = ConfFileUtil.getFile(TRUST_STORE_PATH);
        if (store.isFile()) {
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", TRUST_STORE_TYPE);
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        }
    }
}
