/*
 * Checks that VersionNumber compares dotted parts as numbers and treats absent parts as zero.
 */
package com.soltatra.tools.tetool.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionNumberTest {

    @Test
    public void comparesPartsAsNumbersWithMissingPartsZero() {
        // 10 beats 5 as a number, although 8.10 sorts before 8.5 as text.
        assertTrue(new VersionNumber("8.10").isNewerThan(new VersionNumber("8.5.0")));
        assertFalse(new VersionNumber("8.5.0").isNewerThan(new VersionNumber("8.10")));
        assertTrue(new VersionNumber("8.5.0").isNewerThan(new VersionNumber("8.4.9")));
        // 8.5 and 8.5.0 are equal, so neither one is newer.
        assertFalse(new VersionNumber("8.5").isNewerThan(new VersionNumber("8.5.0")));
        assertFalse(new VersionNumber("8.5.0").isNewerThan(new VersionNumber("8.5")));
    }
}
