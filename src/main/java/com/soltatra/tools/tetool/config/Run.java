/*
 * Runs a command by loading its class through a new URLClassLoader built from every file under
 * tw.home/lib, searched recursively. Candidate class names are tried in order and the first that
 * loads is used. The class is then either instantiated as a Command and given exec, or has its
 * static main invoked. With no names configured, the first argument names the class. The thread's
 * context class loader points at the new loader during the call and is restored afterwards.
 */
package com.soltatra.tools.tetool.config;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

public class Run extends SimpleCommand {
    /**
     * Candidate class names in priority order; null for the no-argument form.
     */
    protected final String[] m_classNames;
    /**
     * True: instantiate the class as a Command and call exec; false: call its static
     * main(String[]).
     */
    protected final boolean m_isCommandSubclass;
    
    /**
     * For example, args ["com.example.Tool", "-v"] load com.example.Tool and call its main with
     * ["-v"].
     */
    public Run() {
        m_classNames = null;
        m_isCommandSubclass = false;
    }
    
    public Run( String classname, boolean isCommandSubclass ) {
        this( isCommandSubclass, new String[] { classname } );
    }
    
    public Run( boolean isCommandSubclass, String ... classnames ) {
        m_classNames = classnames;
        m_isCommandSubclass = isCommandSubclass;
    }
    
    @Override
    public void run( String cmd, String[] args ) throws Exception {
        boolean isCommand = m_isCommandSubclass;
        String[] classnames = m_classNames;
        String[] cmdargs = args;
        // An empty array is treated like null: the first argument names the class.
        if ( classnames == null  ||  classnames.length < 1 ) {
            classnames = new String[] { args[0] };
            cmdargs = new String[args.length-1];
            System.arraycopy( args, 1, cmdargs, 0, cmdargs.length );
            isCommand = false; // a class named on the command line is run through its main method
        }
        Thread thread = Thread.currentThread();
        ClassLoader origCl = thread.getContextClassLoader();
        // A fresh loader per call; its parent is the system class loader, so classes found there
        // are used first.
        ClassLoader cl = getNewClassLoader();
        try {
            thread.setContextClassLoader( cl );
            Class clazz = findAvailableClass( cl, classnames );
            if ( isCommand ) {
                // Needs an accessible no-argument constructor; any failure propagates to the
                // caller.
                Command cmdobj = (Command)clazz.newInstance();
                cmdobj.exec( cmd, cmdargs );
            } else {
                Method method = clazz.getMethod( "main", String[].class );
                // The null receiver requires main to be static; wrapping cmdargs in an Object[]
                // passes the array as one argument instead of spreading it.
                method.invoke( null, new Object[] { cmdargs } );
            }
        } finally {
            // Restored even when loading or the command throws.
            thread.setContextClassLoader( origCl );
        }
    }
    
    public boolean isAvailable() {
        return isAvailable( m_classNames );
    }
    
    /**
     * Any exception counts as unavailable; a null list, as from the no-argument constructor,
     * throws inside the loop and so also gives false.
     */
    public boolean isAvailable( String[] classNames ) {
        ClassLoader loader = getNewClassLoader();
        try {
            findAvailableClass( loader, classNames );
            return true;
        } catch ( Exception e ) {
            // if we get an exception for any reason, we consider the class as not available.
            return false;
        }
    }
    
    /**
     * Returns the first name that loads: for fips, FipsCommand is used when FipsServerCommand is
     * absent. If every name fails, the last exception is rethrown; an empty array returns null.
     */
    protected Class findAvailableClass( ClassLoader cl, String[] classnames )
        throws Exception {
        Exception lastException = null;
        for ( String classname : classnames )
            try {
                return cl.loadClass( classname );
            } catch ( Exception e ) {
                lastException = e;
            }
        if ( lastException != null ) {
            throw lastException;
        }
        return null;
    }
    
    protected ClassLoader getNewClassLoader() {
        File twhome = ConfFileUtil.getTWHome();
        File libdir = new File( twhome, "lib" );
        Set<URL> urls = new HashSet<URL>();
        addClassLoaderUrls( urls, libdir );
        // The HashSet drops duplicate URLs and gives them no defined order.
        URL[] urlArray = urls.toArray( new URL[ urls.size() ] );
        return new URLClassLoader( urlArray );
    }
    
    protected static void addClassLoaderUrls( Set<URL> urls, File dir ) {
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is added.
        File[] files = dir.getAbsoluteFile().listFiles();
        if ( files == null ) {
            return;
        }
        // Every regular file is added whatever its extension, and subdirectories are walked
        // recursively.
        for ( File file : files ) {
            if ( file.exists() ) {
                if ( file.isFile() ) {
                    try {
                        urls.add( file.toURI().toURL() );
                    } catch ( Exception e ) {
                        // A file whose URL cannot be formed is reported and skipped.
                        e.printStackTrace();
                    }
                } else if ( file.isDirectory() ) {
                    addClassLoaderUrls( urls, file );
                }
            }
        }
    }
}
