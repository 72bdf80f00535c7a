/*
 * Checks merge order, in-place replacement, get on a missing key, and that store creates missing
 * folders.
 */
package com.soltatra.space.tools.config.editors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PropertiesFileTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void keepsCommentsAndReplacesKeysInPlace() throws Exception {
        PropertiesFile props = new PropertiesFile();
        props.loadSansComments(new ByteArrayInputStream("# dropped\na=1\nb : 2\n".getBytes(StandardCharsets.UTF_8)));
        props.load(new StringReader("# kept\nb=3\n"));
        props.put("a", "4");
        props.put("c", "5");
        assertEquals("3", props.get("b"));
        assertNull(props.get("d"));

        File file = new File(m_folder.getRoot(), "sub/x.properties");
        props.store(file);
        // Traced: "# dropped" is skipped and "b : 2" is read as key b. Then "# kept" is appended
        // and b=3 replaces "b : 2" at index 1. put a replaces index 0 and put c appends, giving
        // a=4, b=3, # kept, c=5.
        assertEquals(Arrays.asList("a=4", "b=3", "# kept", "c=5"), Files.readAllLines(file.toPath()));
    }
}
