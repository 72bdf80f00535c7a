package com.soltatra.tools.tetool.config;

/**
 * A tetool subcommand. Main turns the result into the process exit code.
 */
public interface Command {
    int exec(String cmdname, String[] args) throws Exception;
}
