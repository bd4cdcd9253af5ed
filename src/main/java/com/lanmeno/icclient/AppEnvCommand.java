/*
 * Picocli mixin holding the two required options shared by the report commands: the AppEnv tag and
 * an output directory that PathConverter validates or creates.
 */
package com.lanmeno.icclient;

import java.nio.file.Path;

import picocli.CommandLine;

public class AppEnvCommand {

    @CommandLine.Option(names = "--appenv", required = true, description = "The AppEnv tag that will be used to generate Code Inventory report")
    String appenv;

    @CommandLine.Option(names = "--output",
            required = true,
            converter = PathConverter.class,
            description = "The output directory for all results")
    Path output;

}
