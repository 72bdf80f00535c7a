/*
 * Accepts exactly the single argument "--enable". It writes tw.fips.enabled=true into
 * security.properties unless CypherModuleAdapter already reads it as on.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.config.SimpleCommand;

import java.io.File;

/**
 * Turns FIPS mode on in security.properties.
 */
public class FipsCommand extends SimpleCommand {

    @Override
    public void run(String cmd, String[] args) throws Exception {
        if (args.length != 1 || !"--enable".equals(args[0])) {
            throw new Exception("Usage: tetool " + cmd + " --enable");
        }
        // When FIPS is already on, nothing is written and the command still returns normally.
        if (CypherModuleAdapter.isFipsModeEnabled()) {
            System.out.println("FIPS mode is already enabled.");
            return;
        }
        File file = ConfFileUtil.getFile(CypherModuleAdapter.SECURITY_PROPERTIES_PATH);
        PropertiesFile props = new PropertiesFile();
        // With no file, the properties start empty and store creates the file and its folders.
        // Otherwise put replaces an existing tw.fips.enabled line in place and keeps every other
        // line.
        if (file.isFile()) {
            props.load(file);
        }
        props.put(CypherModuleAdapter.FIPS_ENABLED_KEY, "true");
        props.store(file);
        System.out.println("FIPS mode is enabled.");
    }
}
