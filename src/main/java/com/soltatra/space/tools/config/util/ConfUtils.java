/*
 * Reads a bundled text resource into a list of lines, decoded as UTF-8 with line terminators
 * dropped.
 */
package com.soltatra.space.tools.config.util;

import com.soltatra.space.tools.config.res.ConfigResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ConfUtils {

    /**
     * The lines of a resource bundled beside ConfigResourceUtil.
     */
    public static List<String> extractToList(String resource) throws IOException {
        // A name without a leading '/' resolves inside ConfigResourceUtil's package; a null stream
        // means the resource is absent and is reported as IOException.
        InputStream in = ConfigResourceUtil.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Missing bundled resource " + resource);
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } finally {
            // Closing the reader also closes the resource stream. Errors while closing are
            // ignored, so only read errors propagate.
            ConfStreamUtil.close(reader);
        }
        return lines;
    }
}
