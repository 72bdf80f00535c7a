/*
 * Deletes a file or a whole directory tree depth-first, children before their parent, and throws
 * IOException naming the first entry that won't delete.
 */
package com.soltatra.kernel.ext.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Failed to delete " + file);
        }
    }
}
