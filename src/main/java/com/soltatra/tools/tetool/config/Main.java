/*
 * Builds the table of subcommands for a command-line tool and runs the one named by the first
 * argument. A static initializer fills two name-to-command maps. Public commands are mostly
 * registered only when their class can be loaded, and only they are listed by usage; hidden
 * commands are always registered but can only be run by name. main sets system properties,
 * resolves the name, refuses commands disabled by the audit-log flag, and runs certificate
 * migration and trust store setup. It then passes the remaining arguments to the command and exits
 * with its return code, or with 1 after any Throwable.
 */
package com.soltatra.tools.tetool.config;

import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.kernel.ext.security.migration.LegacyCustomerCertMigrator;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.crypto.legacybc.LegacyBCRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

    /** public commands */
    static final Map<String, Command> sm_commandsByName = new HashMap<String, Command>();

    /**
     * Reachable through commandForName but never listed by usage; a value can be null when an
     * aliased public entry was absent.
     */
    private static final Map<String, Command> sm_hiddenCommandsByName = new HashMap<String, Command>();

    private static final String IMPORT_COMMAND_NAME = "import";
    /**
     * Subcommand names refused by assertCommandIsNotDisabled when the audit-log flag is on,
     * matched against the exact name typed.
     */
    private static final List<String> COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA =
        Collections.unmodifiableList(Arrays.asList(IMPORT_COMMAND_NAME)); // add more command names to this List as needed

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * equals "true", ignoring case.
     */
    private static final boolean SECURITY_AUDIT_LOG_ENABLED = Boolean.getBoolean("tw.securityAuditLog.enabled");

    static {
        // Public commands must be registered first because addHiddenCommands reads the "fips"
        // entry from the public map.
        addPublicCommands();
        addHiddenCommands();
    }

    private static void addPublicCommands() {
        Run backupCmd = new Run( "com.soltatra.tools.tetool.backup.Backup", true );
        addPublicCommandIfAvailable( "backup", backupCmd );

        Run restoreCmd = new Run( "com.soltatra.tools.tetool.backup.Restore", true );
        addPublicCommandIfAvailable( "restore", restoreCmd );

        Run collectsysinfoCmd = new Run( "com.soltatra.tools.tetool.sdcs.SystemInfoCollector", true );
        addPublicCommandIfAvailable( "collectsysinfo", collectsysinfoCmd );

        Run checkCmd = new Run("com.soltatra.tools.tetool.check.CheckTool", false);
        addPublicCommandIfAvailable( "check", checkCmd );

        Run elementcountCmd = new Run( "com.soltatra.tools.tetool.server.ElementCountTool", true );
        addPublicCommandIfAvailable( "elementcount", elementcountCmd );
        
        Run bulkimportCmd = new Run( "com.soltatra.tools.tetool.server.BulkImportTool", true );
        addPublicCommandIfAvailable( IMPORT_COMMAND_NAME, bulkimportCmd );

        // the first class that can be loaded is used
        Run fipsCmd = new Run( true,
            "com.soltatra.tools.tetool.server.fips.FipsServerCommand",
            "com.soltatra.tools.tetool.crypto.fips.FipsCommand" );
        addPublicCommandIfAvailable("fips", fipsCmd);
        
        Run createAgentKeyStoreCmd = new Run(
            "com.soltatra.tools.tetool.server.keystore.generator.CreateAgentKeyStoreCommand", true);
        addPublicCommandIfAvailable("create-agent-key-store", createAgentKeyStoreCmd);
        
        Run legacyFipsAgentKeyStoreCmd = new Run(
            "com.soltatra.tools.tetool.server.keystore.generator.CreateLegacyFipsAgentKeyStoreCommand", true);
        addPublicCommandIfAvailable("create-legacy-fips-agent-key-store", legacyFipsAgentKeyStoreCmd);
        
        Run setDatabasePassCmd = new Run("com.soltatra.tools.tetool.crypto.legacybc.DatabasePassphraseTool", true);
        // Registered without an availability check, so this and setchannelpass always appear in
        // usage.
        addPublicCommand("setdatabasepass", setDatabasePassCmd);

        Run setServicesPassphraseCmd = new Run("com.soltatra.tools.tetool.crypto.legacybc.ServicesPassphraseTool", true);
        addPublicCommand("setchannelpass", setServicesPassphraseCmd);

        Run samlCmd = new Run("com.soltatra.tools.tetool.server.saml.ProduceServiceProviderSamlMetadataCommand", true);
        addPublicCommandIfAvailable("saml-produce-metadata", samlCmd);
    }

    /**
     * isAvailable tries to load the class through a class loader over tw.home/lib; a command whose
     * class is missing is neither listed nor runnable.
     */
    static void addPublicCommandIfAvailable( String name, Run command ) {
        if ( command.isAvailable() ) {
            addPublicCommand( name, command );
        }
    }

    private static void addHiddenCommands() {
        // Shares the object stored under the public "fips" name; if fips was not registered, get
        // returns null, the alias maps to null, and "fipsenable" is reported as an unknown
        // subcommand.
        addHiddenCommand( "fipsenable", sm_commandsByName.get( "fips" ) );
        addHiddenCommand( "fipsagent",
            new Run( "com.soltatra.tools.tetool.crypto.fips.FipsCommand", true ) );
        addHiddenCommand( "fipsserver",
            new Run( "com.soltatra.tools.tetool.server.fips.FipsServerTool", true ) );
        // A Run with no class names takes the class to run from its first argument and calls its
        // main method.
        addHiddenCommand( "run", new Run() );
        addHiddenCommand( "genlicense",
            new Run( "com.soltatra.cypher.tools.licensegen.space.LicenseGenTool", false ) );
        addHiddenCommand( "setup", LegacyBCRunner.INSTALL_CONFIGURATOR );
        addHiddenCommand( "dropDatabase", new Run( "com.soltatra.tools.tetool.server.DropDatabaseTool", true ) );
    }

    /**
     * A second registration under the same name replaces the first.
     */
    public static void addPublicCommand( String name, Command cmd ) {
        sm_commandsByName.put( name, cmd );
    }

    public static void addHiddenCommand( String name, Command cmd ) {
        sm_hiddenCommandsByName.put( name, cmd );
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect lookup and usage.
     */
    public static Map<String, Command> getPublicCommands() {
        return sm_commandsByName;
    }

    /**
     * A name present in both maps resolves to the public command.
     */
    public static Command commandForName( String name ) {
        Command theCmd = sm_commandsByName.get( name );
        if ( theCmd == null ) {
            theCmd = sm_hiddenCommandsByName.get( name );
        }
        return theCmd;
    }

    public static void main( String[] argv ) throws Exception {
        // From here on, everything written to System.err, including usage, exitApp messages and
        // stack traces, goes to standard output.
        System.setErr( System.out );

        // expose tw.home as a system property
        System.setProperty( "tw.home", ConfFileUtil.getTWHome().getAbsolutePath() );

        System.setProperty( "tw.tetool", "true" );

        System.setProperty( "tw.server", "false" );

        // exitApp(String) calls System.exit, so nothing after it runs when there is no subcommand
        // or the name is unknown.
        if ( argv.length < 1 ) {
            usage();
            exitApp( "No subcommand specified!" );
        } else {
            String cmdname = argv[0];
            Command cmd = commandForName( cmdname );

            if ( cmd == null ) {
                usage();
                exitApp( "Unknown subcommand: " + cmdname );
            }

            // Checked before migration and trust store setup, so a refused command changes
            // nothing; with the flag on, "import" exits with status 1.
            assertCommandIsNotDisabled( cmdname );

            new LegacyCustomerCertMigrator().migrate();
            new TrustStoreInitializer().initialize();

            // Drops the subcommand name: argv ["backup", "-f", "x"] gives cmdargs ["-f", "x"], and
            // a lone subcommand gives an empty array.
            String[] cmdargs = new String[ argv.length-1 ];
            System.arraycopy( argv, 1, cmdargs, 0, cmdargs.length );
            try {
                // The int returned by exec becomes the process exit status; any Throwable, errors
                // included, prints its stack trace and exits with 1.
                exitApp( cmd.exec( cmdname, cmdargs ) );
            } catch ( Throwable e ) {
                exitApp( e );
            }
        }
    }

    private static void assertCommandIsNotDisabled( String cmdname ) {
        if ( SECURITY_AUDIT_LOG_ENABLED  &&  COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA.contains( cmdname )  ) {
            exitApp( String.format( "Error: the '%s' subcommand is disabled because TE is configured for Common Criteria (tw.securityAuditLog.enabled=true).", cmdname ) );
        }
    }

    /**
     * Lists only public names, sorted, one per tab-indented line.
     */
    private static void usage() {
        System.err.println("Usage: tetool subcommand [subcommand-options]");
        System.err.println("\t where subcommand is one of:");
        List<String> commands = new ArrayList<String>(getPublicCommands().keySet());
        // hidden commands are not included in this list
        Collections.sort(commands);
        for (String command : commands) {
            System.err.println("\t\t"+command);
        }
        System.err.println();
    }

    private static void exitApp( int val ) {
        System.exit(val);
    }

    private static void exitApp( String msg ) {
        System.err.println(msg);
        System.exit(1);
    }

    private static void exitApp( Throwable e ) {
        e.printStackTrace();
        System.exit(1);
    }

}
