package com.soltatra.space.tools.config.util;

import java.io.Closeable;
import java.io.IOException;

public class ConfStreamUtil {

    /**
     * Ignores null and any IOException.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
