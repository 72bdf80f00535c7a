/*
 * Keeps a properties file as raw lines and finds keys by scanning them, using the key rule of
 * keyOf. Because of this, a second load merges into the first: keys already held are replaced
 * where they stand and anything new is appended.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a properties file in order, comments included. Lines are kept as read until a put
 * replaces them with key=value.
 */
public class PropertiesFile {
    /**
     * Holds at most one line per key, because every key line goes through setLine; comment and
     * blank lines may repeat.
     */
    private final List<String> m_lines = new ArrayList<String>();

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException {
        read(reader, true);
    }

    /**
     * Blank and comment lines are dropped, so only the stream's key lines are merged.
     */
    public void loadSansComments(InputStream in) throws IOException {
        read(new InputStreamReader(in, StandardCharsets.UTF_8), false);
    }

    /**
     * A key read again replaces the line that holds it.
     */
    private void read(Reader reader, boolean comments) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            String key = keyOf(line);
            if (key != null) {
                setLine(key, line);
            } else if (comments) {
                m_lines.add(line);
            }
        }
    }

    public String get(String key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        String line = m_lines.get(index);
        int sep = separatorIndex(line);
        // sep equals the length only when the line has no '=' or ':', so a bare key reads as "".
        // For "b : 2", sep is 2 and the trimmed value is "2".
        return sep < line.length() ? line.substring(sep + 1).trim() : "";
    }

    public void put(String key, String val) {
        // The new line always uses '=' with no spaces, whatever separator the old line had.
        setLine(key, key + "=" + val);
    }

    private void setLine(String key, String line) {
        int index = indexOf(key);
        if (index < 0) {
            m_lines.add(line);
        } else {
            m_lines.set(index, line);
        }
    }

    public void store(File file) throws IOException {
        ConfFileUtil.writeToFile(file, m_lines);
    }

    private int indexOf(String key) {
        for (int i = 0; i < m_lines.size(); i++) {
            // The first matching line wins, and keys are compared case-sensitively.
            if (key.equals(keyOf(m_lines.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text before the first '=' or ':'; null for a blank or comment line.
     */
    private static String keyOf(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        // With no separator the whole trimmed line is the key, so "flag" gives the key "flag".
        return trimmed.substring(0, separatorIndex(trimmed)).trim();
    }

    private static int separatorIndex(String line) {
        int end = 0;
        while (end < line.length() && line.charAt(end) != '=' && line.charAt(end) != ':') {
            end++;
        }
        return end;
    }
}
