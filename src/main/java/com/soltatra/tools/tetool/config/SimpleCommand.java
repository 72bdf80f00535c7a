package com.soltatra.tools.tetool.config;

/**
 * A command that returns 0 unless run throws.
 */
public abstract class SimpleCommand implements Command {
    @Override
    public int exec(String cmdname, String[] args) throws Exception {
        run(cmdname, args);
        return 0;
    }

    public abstract void run(String cmd, String[] args) throws Exception;
}
