/*
 * Launches Main in a separate java process with tw.home set to a given folder, and keeps the exit
 * code and merged output. The classpath for the child JVM and the compiler in installPlugin both
 * come from where Main was loaded. assertProperties and properties read the files the child wrote
 * after run has returned.
 */
package com.soltatra.tools.tetool.config;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Starts Main in a child JVM as a user does, and keeps its exit code and output.
 */
public class Tetool {
    public final int m_exit;
    public final String m_output;

    private Tetool(int exit, String output) {
        m_exit = exit;
        m_output = output;
    }

    public static Tetool run(File twHome, String... args) throws Exception {
        return run(twHome, new ArrayList<String>(), args);
    }

    public static Tetool run(File twHome, List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the java binary of the JVM that is running the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // tw.home comes first, then the extra JVM options, then the classpath and Main; the
        // program arguments go last so that they reach Main's args.
        command.add("-Dtw.home=" + twHome.getAbsolutePath());
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", productClasses().getPath(), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("tetool", ".out");
        output.deleteOnExit();
        // stderr is merged into stdout and both go to the temp file; waitFor blocks until the
        // child exits.
        int exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        return new Tetool(exit, new String(Files.readAllBytes(output.toPath()), "UTF-8"));
    }

    /**
     * Compiles one class against the product's classes into a jar under tw.home/lib.
     */
    public static void installPlugin(File twHome, String className, String source) throws Exception {
        File work = Files.createTempDirectory("plugin").toFile();
        // javac expects the file to be named after the simple class name, so a.b.Foo becomes
        // Foo.java.
        File sourceFile = new File(work, className.substring(className.lastIndexOf('.') + 1) + ".java");
        Files.write(sourceFile.toPath(), source.getBytes("UTF-8"));
        File classes = new File(work, "classes");
        classes.mkdirs();
        // Null streams make the compiler use System.in, out and err; a nonzero result means the
        // source did not compile.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", productClasses().getPath(), "-d", classes.getPath(), sourceFile.getPath());
        if (result != 0) {
            throw new IllegalStateException("plugin did not compile");
        }
        File lib = new File(twHome, "lib");
        lib.mkdirs();
        // Only this one class file is copied into the jar, at its package path.
        String entry = className.replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, className + ".jar")))) {
            jar.putNextEntry(new JarEntry(entry));
            Files.copy(new File(classes, entry).toPath(), jar);
        }
    }

    /**
     * Checks each "key=value" against the properties file.
     */
    public static void assertProperties(File file, String... expected) throws Exception {
        Properties props = properties(file);
        for (String keyValue : expected) {
            // A limit of 2 splits at the first '=' only, so a value that contains '=', such as the
            // broker uri, stays whole; an entry without '=' throws instead of failing the
            // assertion.
            String[] parts = keyValue.split("=", 2);
            // An absent key yields null and fails; the whole key=value string is the failure
            // message.
            assertEquals(keyValue, parts[1], props.getProperty(parts[0]));
        }
    }

    public static Properties properties(File file) throws Exception {
        Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
        }
        return props;
    }

    private static File productClasses() throws Exception {
        // Going through a URI turns escaped characters such as spaces back into a usable file
        // path.
        return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
