/*
 * Hidden, deprecated subcommand that requests a JVM inventory report for an AppEnv covering the
 * last 30 days, waits a fixed ten seconds, downloads the report by id and writes it as UTF-8 JSON
 * to jvmInventory.json in the output directory. A failed request, an interrupted wait or a failed
 * download or write prints a message and exits with status 1.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.report.Report;
import com.lanmeno.icclient.report.jvminventory.JVMInventoryReport;
import com.lanmeno.icclient.tools.Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import picocli.CommandLine;

@Deprecated
@CommandLine.Command(name = "jvm-inventory", description = "Create a JVM Inventory report", hidden = true)
public class JVMInventoryCommand implements Runnable {

    @CommandLine.Mixin
    AppEnvCommand appEnvCommand;

    @CommandLine.Mixin
    CloudCommand cloudCommand;



    @Override
    public void run() {
        System.out.println("Running inventory for " + appEnvCommand.appenv);

        Report requestedReport = null;
        try {
            // The start date is today minus 30 days, e.g. a run on the 31st of a 31-day month
            // passes the 1st of that month.
            requestedReport = Helper.runJVMInventory(cloudCommand.icUrl, cloudCommand.apiKey, appEnvCommand.appenv, LocalDate.now().minus(30, ChronoUnit.DAYS));
        } catch (IOException ex)    {
            System.err.println("Unable to run inventory: " + ex.getMessage());
            System.exit(1);
        }

        // requestedReport is non-null here because a failed request has already exited the JVM.
        System.out.println("Allowing report to process. Report id " + requestedReport.getReportId());
        try {
            // Fixed 10000 ms pause gives the server time to build the report; nothing checks that
            // it finished.
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            System.err.println("Interrupted");
            System.exit(1);
        }

        try {
            JVMInventoryReport report = Helper.downloadJVMInventory(cloudCommand.icUrl, cloudCommand.apiKey, requestedReport.getReportId());

            String s = Helper.toJson(report);

            Path output = appEnvCommand.output.resolve("jvmInventory.json");
            // newOutputStream creates or truncates, so an earlier jvmInventory.json is replaced.
            try (OutputStream out = Files.newOutputStream(output)) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Report saved to " + output);
        } catch (IOException e) {
            // Unlike the request failure above, only the bare exception message is printed here.
            System.err.println(e.getMessage());
            System.exit(1);
        }


    }

}
