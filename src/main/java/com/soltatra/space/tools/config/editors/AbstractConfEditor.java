package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Holds a PropertiesFile and the file that commit() writes it to.
 */
public abstract class AbstractConfEditor {
    private final PropertiesFile m_props = new PropertiesFile();
    private final String m_path;

    protected AbstractConfEditor(String path) {
        m_path = path;
    }

    public PropertiesFile getPropertiesFile() {
        return m_props;
    }

    public void commit() throws IOException {
        m_props.store(ConfFileUtil.getFile(m_path));
    }

    /**
     * Renames an existing file to NAME.bak, replacing an older backup.
     */
    public static void renameToBackup(File file) {
        if (!file.exists()) {
            return;
        }
        File backup = backupOf(file);
        backup.delete();
        if (!file.renameTo(backup)) {
            System.out.println("WARNING: unable to rename " + file);
        }
    }

    /**
     * Copies the file at path to NAME.bak when it exists, and returns it.
     */
    protected static File copyToBackup(String path) throws IOException {
        File file = ConfFileUtil.getFile(path);
        if (file.isFile()) {
            Files.copy(file.toPath(), backupOf(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static File backupOf(File file) {
        return new File(file.getPath() + ".bak");
    }
}
