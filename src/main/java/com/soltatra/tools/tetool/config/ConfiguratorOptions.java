/*
 * Parses the shared tetool option syntax into protected fields, which each subclass's run reads
 * after calling parseArgs. Flags set a boolean, string options take the next argument as is, and
 * int options parse it as a decimal number. Every error is thrown as an Exception whose message
 * starts with the command name.
 */
package com.soltatra.tools.tetool.config;

/**
 * The options of setup and of the tools that share its spelling. An int option that is not given
 * stays Integer.MIN_VALUE.
 */
public abstract class ConfiguratorOptions extends SimpleCommand {
    protected boolean m_server;
    protected boolean m_verbose;
    protected boolean m_fips;

    protected String m_hostname;
    protected String m_ipAddr;
    protected String m_serverHost;
    protected String m_proxyHost;
    protected String m_dbHost;
    protected String m_dbPath;
    protected String m_dbUser;
    protected String m_dbPass;
    protected String m_dbType;
    protected String m_dbService;
    protected String m_upgradeFromVersion;

    /**
     * Integer.MIN_VALUE marks an option that was not given, and callers compare against it. A
     * value of -2147483648 typed on the command line therefore looks the same as none.
     */
    protected int m_httpPort = Integer.MIN_VALUE;
    protected int m_httpsPort = Integer.MIN_VALUE;
    protected int m_localPort = Integer.MIN_VALUE;
    protected int m_serverPort = Integer.MIN_VALUE;
    protected int m_rtmPort = Integer.MIN_VALUE;
    protected int m_proxyPort = Integer.MIN_VALUE;
    protected int m_dbPort = Integer.MIN_VALUE;
    protected int m_timeout = Integer.MIN_VALUE;

    protected char[] m_passphrase;

    /**
     * Options may come in any order, and a repeated option keeps its last value. Each valued
     * option moves i past its value, so that value is never read as an option even when it looks
     * like one: "--db-host --verbose" sets the host to "--verbose". Parsing stops at the first
     * unknown option, and fields set before it keep their values.
     */
    protected void parseArgs(String cmd, String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            switch (opt) {
                case "--server": m_server = true; break;
                case "--verbose": m_verbose = true; break;
                case "--fips": m_fips = true; break;
                case "--hostname": m_hostname = value(cmd, args, ++i); break;
                case "--ip-addr": m_ipAddr = value(cmd, args, ++i); break;
                case "--server-host": m_serverHost = value(cmd, args, ++i); break;
                case "--proxy-host": m_proxyHost = value(cmd, args, ++i); break;
                case "--db-host": m_dbHost = value(cmd, args, ++i); break;
                case "--db-path": m_dbPath = value(cmd, args, ++i); break;
                case "--db-user": m_dbUser = value(cmd, args, ++i); break;
                case "--db-pass": m_dbPass = value(cmd, args, ++i); break;
                case "--db-type": m_dbType = value(cmd, args, ++i); break;
                case "--db-service": m_dbService = value(cmd, args, ++i); break;
                case "--upgrade-from-version": m_upgradeFromVersion = value(cmd, args, ++i); break;
                case "--http-port": m_httpPort = intValue(cmd, args, ++i); break;
                case "--https-port": m_httpsPort = intValue(cmd, args, ++i); break;
                case "--local-port": m_localPort = intValue(cmd, args, ++i); break;
                case "--server-port": m_serverPort = intValue(cmd, args, ++i); break;
                case "--rtm-port": m_rtmPort = intValue(cmd, args, ++i); break;
                case "--proxy-port": m_proxyPort = intValue(cmd, args, ++i); break;
                case "--db-port": m_dbPort = intValue(cmd, args, ++i); break;
                case "--timeout": m_timeout = intValue(cmd, args, ++i); break;
                case "--passphrase": m_passphrase = value(cmd, args, ++i).toCharArray(); break;
                default: throw new Exception(cmd + ": unknown option " + opt);
            }
        }
    }

    /**
     * The value at i, which follows the option at i-1.
     */
    private static String value(String cmd, String[] args, int i) throws Exception {
        // The option was the last argument, so i is one past the end and args[i - 1] names it, as
        // in "setup: missing value for --db-host".
        if (i >= args.length) {
            throw new Exception(cmd + ": missing value for " + args[i - 1]);
        }
        return args[i];
    }

    private static int intValue(String cmd, String[] args, int i) throws Exception {
        String val = value(cmd, args, i);
        try {
            // Any int passes here, including 0 or 70000. parseInt accepts a leading sign such as
            // "-1" or "+80", but not spaces or decimals.
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new Exception(cmd + ": " + args[i - 1] + " needs a number, not " + val);
        }
    }
}
