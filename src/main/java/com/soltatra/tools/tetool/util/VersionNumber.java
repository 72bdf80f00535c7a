package com.soltatra.tools.tetool.util;

/**
 * A dotted version such as 8.5.0, compared part by part as numbers; a missing part counts as 0.
 */
public class VersionNumber {
    private final int[] m_parts;

    public VersionNumber(String version) {
        String[] parts = version.trim().split("\\.");
        m_parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            m_parts[i] = Integer.parseInt(parts[i]);
        }
    }

    public boolean isNewerThan(VersionNumber other) {
        for (int i = 0; i < Math.max(m_parts.length, other.m_parts.length); i++) {
            int diff = part(i) - other.part(i);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private int part(int i) {
        return i < m_parts.length ? m_parts[i] : 0;
    }
}
