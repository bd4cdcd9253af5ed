/*
 * Hidden, deprecated subcommand that asks Intelligence Cloud to generate a code inventory report
 * for an AppEnv, waits a fixed ten seconds, downloads the report by its id and writes it as UTF-8
 * JSON to codeInventory.json in the output directory. Each IO failure prints a message and exits
 * the JVM with status 1.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.report.Report;
import com.lanmeno.icclient.report.codeinventory.CodeInventoryReport;
import com.lanmeno.icclient.tools.Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

@Deprecated
@CommandLine.Command(name = "code-inventory", description = "Create a Code Inventory report", hidden = true)
public class CodeInventoryCommand implements Runnable {

    @CommandLine.Mixin
    AppEnvCommand appEnvCommand;

    @CommandLine.Mixin
    CloudCommand cloudCommand;

    @Override
    public void run() {
        System.out.println("Running code inventory for " + appEnvCommand.appenv);

        // Stays null only if the request fails, and that path exits before created is dereferenced
        // below.
        Report created = null;
        try {
            created = Helper.runCodeInventory(cloudCommand.icUrl, cloudCommand.apiKey, appEnvCommand.appenv);
        } catch (IOException ex) {
            System.err.println("Error: " + ex.getMessage());
            System.exit(1);
        }

        System.out.println("Waiting for download");
        try {
            // Fixed 10000 ms pause before downloading; no report status is checked between the
            // request and the download.
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            System.err.println("Interrupted");
            System.exit(1);
        }

        try {
            CodeInventoryReport report = Helper.downloadCodeInventory(cloudCommand.icUrl, cloudCommand.apiKey,
                    created.getReportId());
            String s = Helper.toJson(report);

            // newOutputStream creates or truncates, so an existing codeInventory.json is
            // overwritten.
            Path output = appEnvCommand.output.resolve("codeInventory.json");
            try (OutputStream out = Files.newOutputStream(output)) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Report saved to " + output);
        } catch (IOException e) {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
    }
}
