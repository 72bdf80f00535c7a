/*
 * Commits its properties to server.properties under tw.home. backUpFile copies any given path to
 * NAME.bak and leaves the commit target alone.
 */
package com.soltatra.space.tools.config.editors;

import java.io.IOException;

/**
 * Edits data/config/server.properties.
 */
public class ServerConfEditor extends AbstractConfEditor {

    public ServerConfEditor() {
        super("${tw.home}/data/config/server.properties");
    }

    public void backUpFile(String path) throws IOException {
        copyToBackup(path);
    }
}
