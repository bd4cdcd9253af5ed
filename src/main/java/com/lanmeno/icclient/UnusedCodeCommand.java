/*
 * Main subcommand that builds an unused-code comparison for an AppEnv. Unless --noclasspath is
 * set, it takes the JVM instance named by --vmid or the first one in a 30-day JVM inventory,
 * checks that its AppEnv tag matches, rebuilds its classpath on the local disk and scans those
 * jars with Scanner; any --extrajars are scanned after that. It then fetches a code inventory
 * report, merges it with the scanned jars into a CombinedReport and writes all-code.json,
 * optionally all-code.csv, and with --showyourwork every intermediate result. The bundled
 * visualizer is unpacked into the output directory only after the JSON is written, and each fatal
 * error goes through dieWhy, which exits with status 1.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.codeinventory.report.CombinedReport;
import com.lanmeno.icclient.codeinventory.report.JarDetail;
import com.lanmeno.icclient.report.Report;
import com.lanmeno.icclient.report.codeinventory.CodeInventoryReport;
import com.lanmeno.icclient.report.instance.JVMFullInstance;
import com.lanmeno.icclient.report.jvminventory.JVM;
import com.lanmeno.icclient.report.jvminventory.JVMInstance;
import com.lanmeno.icclient.report.jvminventory.JVMInventoryReport;
import com.lanmeno.icclient.tools.ExpandDirectoryWildcards;
import com.lanmeno.icclient.tools.Helper;
import com.lanmeno.icclient.tools.Scanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import picocli.CommandLine;

@CommandLine.Command(name = "unused-code-diff", description = "Compare reports from IC against a local instance of the AppEnv and its codebase, to identify unused code.")
public class UnusedCodeCommand implements Runnable {

    
    @CommandLine.Mixin
    AppEnvCommand appEnvCommand;

    @CommandLine.Mixin
    CloudCommand cloudCommand;

    /**
     * When empty and the classpath is used, run overwrites this field with the instance it picked,
     * so the report always records the vmId actually used.
     */
    @CommandLine.Option(names = "--vmid", required = false, description = "Optional vmId. " +
            "If provided classpath and user dir will be retrieved from that vmId.  " +
            "Otherwise the most recent vmId that was tagged with AppEnv will be used.")
    String vmId;

    /**
     * Remains null when the option is absent; the converter turns an empty value into an empty
     * set.
     */
    @CommandLine.Option(names = "--extrajars", required = false, converter = MultiPathConverter.class, description = "Optional \";\" separated list of fully qualified paths to jar files that should be locally evaluated "
            + "but are not in the classpath. e.g. agents")
    SortedSet<Path> extrajars;

    /**
     * Kept as the raw string and handed to CombinedReport, both as a setting and to process; it is
     * not split here.
     */
    @CommandLine.Option(names = "--classfilters", required = false, description = "Optional \";\" separated list of class name prefixes to include in results "
            + "(skipping all others). e.g. \"com.mycompany;org.modifiedoss\"")
    String classfilters;

    @CommandLine.Option(names = "--noclasspath", required = false, description = "Optional flag. If present will skip processing jars in classpath "
            + "and only process those listed with --extrajars option")
    boolean noclasspath = false;

    /**
     * Empty means no override, and run then resolves relative classpath entries against the root
     * dir reported for the instance.
     */
    @CommandLine.Option(names = "--appdirectory", required = false, description = "Optional override of path prefix used to resolve relative dirs in classpath. "
            + "Normally this is automatically extracted from an IC vmId but it can be useful to override this "
            + "if the tool is run from a machine where code is not in the same directory.  "
            + "Make sure the code is the exact same as production if you use this flag.")
    String appdirectory = ""; // leaving String non null.

    /**
     * The CSV is written from the same jar map as the JSON, after processing.
     */
    @CommandLine.Option(names = "--csv", required = false, description = "Optional flag to create a flattened CSV file in output directory "
            + "in addition to hierarchical JSON file")
    boolean csvoutput = false;

    @CommandLine.Option(names = "--methods", required = false, description = "Optional flag to include collecting methods from jar files")
    boolean includemethods = false;

    /**
     * Adds jvm-inventory.json (only when no --vmid is given), instance.json, local-jars.json and
     * code-inventory.json to the output directory.
     */
    @CommandLine.Option(names = "--showyourwork", required = false, description = "Optional. This tool makes several REST API calls to Intelligence "
            + "Cloud and combines results to produce the final output.  Setting this flag will cause "
            + "results of all REST API calls to be saved in output directory. Useful for debugging. ")
    boolean showyourwork = false;

    @Override
    public void run() {
        
        try {
            System.out.println("Version " + Helper.getBuildVersion());
            
            // Store results in a sorted map so they're easier to study and compare side by side on different executions
            SortedMap<String, JarDetail> crackedjars = new TreeMap<>();

            // If asked to skip classpath, skip the JVM lookup and rely on --extrajars only.
            if (noclasspath) {
                // With --noclasspath no JVM lookup is made, so a given vmId is only echoed and
                // later stored in the report unchecked.
                if (vmId != null && !vmId.isEmpty()) {
                    System.out.println("--noclasspath specified. vmId " + vmId + " ignored.");
                } else {
                    System.out.println("--noclasspath specified. Skipping JVM Inventory report.");
                }
                // With nothing to scan, run returns normally, so the command exits with status 0
                // and writes no files.
                if (extrajars == null || extrajars.isEmpty()) {
                    System.out.println("--noclasspath specified with no --extrajars.  aborting. ");
                    return;
                }
            } else {
                System.out.println("Obtaining JVM Inventory");
                if (vmId == null || vmId.isEmpty()) {
                    // Only the first JVM and its first instance are used; which one that is
                    // depends on the order in which the report lists them.
                    JVMInventoryReport jvmI = jvmInventory();
                    if (jvmI.getData().isEmpty()) {
                        dieWhy("No recent JVMs matched this run.");
                    }
                    // dieWhy exits the JVM, so get(0) is reached only with a non-empty list; the
                    // same holds for the instance list below.
                    JVM jvm = jvmI.getData().get(0);
                    if (jvm.getDetails().isEmpty()) {
                        dieWhy("No JVM Instances identified.");
                    }
                    if (showyourwork) {
                        Helper.saveObj(jvmI, appEnvCommand.output.resolve("jvm-inventory.json"));
                    }
                    JVMInstance instance = jvm.getDetails().get(0);
                    // Stored in the field so the lookup below and the report both use the chosen
                    // instance.
                    this.vmId = instance.getVmId();
                }
    
                System.out.println("Looking up classpath of recent JVM Instance " + vmId);
                JVMFullInstance fullInstance = Helper.readFullInstance(cloudCommand.icUrl, cloudCommand.apiKey, vmId);
                if (fullInstance == null) {
                    // dieWhy never returns, so the dereferences below run only on a loaded
                    // instance.
                    dieWhy("Unable to load details for " + vmId);
                }
                if (!fullInstance.getTags().containsKey("AppEnv")) {
                    dieWhy("Instance " + vmId + " does not contain tag AppEnv");
                }
                String foundAppEnv = fullInstance.getTags().get("AppEnv");
                // The instance must carry exactly the requested AppEnv tag; the comparison is
                // case-sensitive, and it also catches a --vmid from another environment.
                if (!foundAppEnv.equals(appEnvCommand.appenv)) {
                    dieWhy("Instance " + vmId + " AppEnv !=" + appEnvCommand.appenv + " (" + foundAppEnv + ")");
                }
                if (showyourwork) {
                    Helper.saveObj(fullInstance, appEnvCommand.output.resolve("instance.json"));
                }
                if (appdirectory != null && !appdirectory.isEmpty()) {
                    System.out.println("Scanning local jars based on relative app directory of " + appdirectory);
                } else {
                    System.out.println("Scanning local jars based on relative app directory of " + fullInstance.getRootDir());
                }
                System.out.println("Scanning local jars based on classpath: of vmId " + vmId);
                String rootdir = appdirectory != null && !appdirectory.isEmpty() ? appdirectory : fullInstance.getRootDir();
                Set<String> classpath = fullInstance.getClassPath();
                // getExplodedClassPath returns an unordered set, so the scan order is not fixed;
                // when several jars give the same key, putAll keeps the one scanned last.
                getExplodedClassPath(rootdir, classpath)
                        .stream().peek(path -> System.out.println("  " + path))
                        .map(Scanner::getClassesAndMethods)
                        .forEach(crackedjars::putAll);
            }
            // Allow for scanning additional paths beyond what's on the classpath. e.g. agents
            // metrics jars.  This should only be used for files known to exist locally on the machine that IC is scanning.
            // generically speaking --extrajars + --appdirectory should describe the machine that this tool is being run on
            // and --vmid should describe the machine that IC is reporting on.

            if (extrajars != null) {
                // Extra jars are merged after the classpath, so their entries replace classpath
                // entries with the same key.
                System.out.println("Scanning local jars in --extrajars parameter");
                extrajars.stream().peek(path -> System.out.println("  " + path))
                        .map(Scanner::getClassesAndMethods)
                        .forEach(crackedjars::putAll);
            }
            if (showyourwork) {
                Helper.saveObj(crackedjars, appEnvCommand.output.resolve("local-jars.json"));
            }
            
            System.out.println("Running code inventory report");
            // codeInventory waits 1 s between requesting the report and downloading it.
            CodeInventoryReport cir = codeInventory();
            if (showyourwork) {
                Helper.saveObj(cir, appEnvCommand.output.resolve("code-inventory.json"));
            }
            
            // Combine everything to a 3rd object that can be add attributes for evaluation
            CombinedReport combined = new CombinedReport();
            combined.setAppEnv(appEnvCommand.appenv);
            combined.setVmId(vmId);

            // Joined with ';' in sorted set order, e.g. {/a/x.jar, /b/y.jar} gives
            // "/a/x.jar;/b/y.jar"; it is empty when the option is absent.
            String extrajarsStr = extrajars == null ? ""
                    : extrajars.stream().map(String::valueOf).collect(Collectors.joining(";"));
            combined.setExtraJars(extrajarsStr);
            combined.setVersion(Helper.getBuildVersion());
            combined.setAppdir(appdirectory);
            combined.setNoclasspath(noclasspath);
            combined.setIncludemethods(includemethods);
            combined.setClassFilters(classfilters);
            // The run settings are recorded first, then process combines the cloud inventory with
            // the local jar map using the same filters and method flag.
            combined.process(cir, crackedjars, classfilters, includemethods);
            
            System.out.println("Creating JSON...");
            String json = Helper.toJson(combined);
            Path p = appEnvCommand.output.resolve("all-code.json");
            System.out.println("Saving JSON to " + p);
            // Files.write creates or truncates, so an earlier all-code.json is replaced.
            Files.write(p, json.getBytes(StandardCharsets.UTF_8));

            if (csvoutput) {
                System.out.println("Creating CSV...");
                Path p2 = appEnvCommand.output.resolve("all-code.csv");
                // Flattens the jar map as it stands after process, so the CSV and the JSON
                // describe the same data.
                Helper.writeCSV(combined.getJarFiles(), p2);
            }

            // Expand the codevisualizer files upon success
            extractVisualizer();
        } catch (IOException e) {
            // An IOException from any call above that declares it ends the run here with exit
            // status 1.
            dieWhy(e.getMessage());
        }

       
    }

    /**
     * Exits the whole JVM instead of returning, so code after a dieWhy call never runs and
     * picocli's own exit handling is skipped.
     */
    private static void dieWhy(String reason) {
        System.err.println(reason);
        System.exit(1);
    }

    /**
     * Requests a JVM inventory for the AppEnv starting 30 days back, waits 1 s, then downloads the
     * report by its id. An interrupt during the wait is ignored and the download proceeds at once.
     */
    private JVMInventoryReport jvmInventory() throws IOException {
        Report requestedReport = Helper.runJVMInventory(cloudCommand.icUrl, cloudCommand.apiKey, appEnvCommand.appenv,
                LocalDate.now().minusDays(30));

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }

        return Helper.downloadJVMInventory(cloudCommand.icUrl, cloudCommand.apiKey,
                requestedReport.getReportId());
    }

    /**
     * Requests a code inventory for the AppEnv, waits 1 s and downloads the result by report id;
     * as with jvmInventory, an interrupted wait is ignored.
     */
    private CodeInventoryReport codeInventory() throws IOException {
        Report requested = Helper.runCodeInventory(cloudCommand.icUrl, cloudCommand.apiKey, appEnvCommand.appenv);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }

        return Helper.downloadCodeInventory(cloudCommand.icUrl, cloudCommand.apiKey,
                requested.getReportId());
    }

    /**
     * Unpacks codevisualizer.zip from the classpath into the output directory, resolving each
     * entry name under it; directory entries are created, and file entries are copied in 1 KB
     * chunks, replacing existing files.
     */
    private void extractVisualizer() {
        
        // getResourceAsStream returns null when the zip is not bundled, and ZipInputStream then
        // throws NullPointerException, which the second catch reports.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("codevisualizer.zip");
                ZipInputStream zin = new ZipInputStream(in)) {
            
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String entryName = entry.getName();
                Path outputPath = appEnvCommand.output.resolve(entryName);
                if (entry.isDirectory()) {
                    Files.createDirectories(outputPath);
                } else {
                    try (OutputStream outputStream = Files.newOutputStream(outputPath)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // zin.read returns -1 at the end of the current entry, not of the whole
                        // archive, so each file receives only its own bytes.
                        while ((bytesRead = zin.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            dieWhy("Unable to extract local visualizer: " + ex.getMessage());
        } catch (NullPointerException ex) {
            dieWhy("No codevisualizer present" + ex.getMessage());
        }
        
    }

    /**
     * s must be non-empty, since charAt(0) throws on an empty string. A leading '/' or a drive
     * letter before ':' counts as absolute, e.g. "/opt/a.jar" and "C:\lib" are absolute, while
     * "lib/a.jar" and the two-character "C:" are not.
     */
    private boolean isPathAbsolute(String s) {
        // Absolute path on linux or MacOS will just start with a / 
        if (s.charAt(0) == '/') {
            return true;
        }
        // Absolute path on Windows may have c:\ or similar.
        if (s.length() > 2 && s.charAt(1) == ':') {
            return true;
        }
        return false;
    }
    
    

    // The pathological part of the classpath in jvm-inventory is that it contains directories with wildcards like /usr/home/*
    // We do the best we can to resolve this to actual jar1 jar2 jar3 files by crawling directory contents.  It's best effort ...
    // we can't control if a jar from say WEB-INF/lib was added to a classpath or not.
    public Set<Path> getExplodedClassPath(String rootdir, Set<String> classpath) {
        // expand all wildcards
        return classpath.stream()
                // convert classpath to absolute paths 
                .map(cp -> isPathAbsolute(cp) ? cp : rootdir + File.separator + cp)
                // expand wildcards
                .flatMap(cp -> ExpandDirectoryWildcards.resolveFilePattern(cp).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Returns the names of regular files directly inside dir, without recursing; a null or empty
     * dir gives an empty set. dir must name a readable directory, since listFiles returns null
     * otherwise and Stream.of then throws NullPointerException.
     */
    public Set<String> listFilesUsingJavaIO(String dir) {
        if (dir == null || dir.isEmpty()) {
            return Collections.emptySet();
        }
        return Stream.of(new File(dir).listFiles())
                .filter(file -> !file.isDirectory()) // omit directories from list.
                .map(File::getName)
                .collect(Collectors.toSet());
    }

}
