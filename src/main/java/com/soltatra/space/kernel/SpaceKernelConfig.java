package com.soltatra.space.kernel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SpaceKernelConfig {
    private static final SpaceKernelConfig sm_instance = new SpaceKernelConfig();

    public static SpaceKernelConfig getInstance() {
        return sm_instance;
    }

    /**
     * The local host's canonical name, or "localhost" when it can't be resolved.
     */
    public String getLocalFqdn() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
