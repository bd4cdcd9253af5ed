/*
 * Hidden, deprecated subcommand that scans local JAR files or directories with Scanner, merges the
 * per-jar details into a CombinedReport tagged with the AppEnv, and writes it as JSON to
 * local-code.json in the output directory. Each -file value is checked and made absolute by the
 * nested converter during parsing, before run starts, so run can assume every path exists and is a
 * directory or a .jar file.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.codeinventory.report.CombinedReport;
import com.lanmeno.icclient.codeinventory.report.JarDetail;
import com.lanmeno.icclient.tools.Helper;
import com.lanmeno.icclient.tools.Scanner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import picocli.CommandLine;

@Deprecated
@CommandLine.Command(name = "local-code", description = "Scan local code to overlay what does NOT appear in code inventory", hidden = true)
public class LocalCodeCommand implements Runnable {

    @CommandLine.Mixin
    AppEnvCommand appEnvCommand;

    /**
     * Array option, so it may be repeated; picocli calls CodeScanConverter once per value.
     */
    @CommandLine.Option(names = "-file", required = true, description = "Files to evaluate: a JAR or a directory to recurse for JARs", converter = CodeScanConverter.class)
    Path[] files;

    @Override
    public void run() {
        System.out.println("Scanning local code:");
        Map<String, JarDetail> map = new HashMap<>();
        // Results merge in argument order with putAll, so when two inputs yield the same key the
        // later input's JarDetail replaces the earlier one.
        Arrays.stream(files)
                .peek(p -> System.out.println("  "+p))
                .map(Scanner::getClassesAndMethods)
                .forEach(map::putAll);

        CombinedReport combined = new CombinedReport();
        combined.setAppEnv(appEnvCommand.appenv);
        combined.getJarFiles().putAll(map);

        String json = Helper.toJson(combined);

        Path output = appEnvCommand.output.resolve("local-code.json");
        try (OutputStream out = Files.newOutputStream(output)) {
            // getBytes() without a charset encodes with the platform default charset, not
            // explicitly UTF-8 as the other commands do.
            out.write(json.getBytes());
        } catch (IOException ex) {
            System.err.println("ERROR: " + ex);
            System.exit(1);
        }
        System.out.println("Report saved to " + output);
    }

    /**
     * Rejects a value that does not exist, or a regular file whose name lacks the .jar suffix;
     * e.g. a lib directory passes, app.jar passes, app.war fails.
     */
    private static class CodeScanConverter implements CommandLine.ITypeConverter<Path> {

        @Override
        public Path convert(String value) {
            Path p = Paths.get(value);
            if (!Files.exists(p))  {
                throw new RuntimeException(value + " does not exist");
            }
            if (!Files.isDirectory(p) && !p.getFileName().toString().endsWith(".jar")) {
                throw new RuntimeException(value + " is neither a directory nor a jar");
            }
            return p.toAbsolutePath();
        }
    }

}
