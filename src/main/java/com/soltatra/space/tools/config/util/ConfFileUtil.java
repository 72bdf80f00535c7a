package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class ConfFileUtil {

    /**
     * The tw.home system property, or else the current directory.
     */
    public static File getTWHome() {
        return new File(System.getProperty("tw.home", System.getProperty("user.dir")));
    }

    /**
     * Expands ${tw.home} and ${/} in the path.
     */
    public static File getFile(String path) {
        return new File(path.replace("${tw.home}", getTWHome().getPath()).replace("${/}", File.separator));
    }

    public static void writeToFile(File file, List<String> lines) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), lines);
    }
}
