/*
 * Entry point that builds the picocli command tree with four subcommands, optionally loads option
 * defaults from a properties file, runs the parsed command and exits the JVM with its status code.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.tools.PropertyManager;

import java.io.File;

import picocli.CommandLine;

@CommandLine.Command(name = "icclient",
        versionProvider = CLI.CLIVersionProvider.class,
        mixinStandardHelpOptions = true,
        subcommands = {JVMInventoryCommand.class, CodeInventoryCommand.class, LocalCodeCommand.class, UnusedCodeCommand.class} )
public class CLI {

    public static void main(String[] args)  {
        CommandLine cmd = new CommandLine(new CLI());
        File defaultProperties = new File(PropertyManager.INSTANCE.getFileLocation());
        // Defaults are registered only when the properties file exists, so without it every option
        // must come from the command line.
        if (defaultProperties.exists()) {
            cmd.setDefaultValueProvider(new CommandLine.PropertiesDefaultProvider(defaultProperties));
        }
        try {
            int exitCode = cmd.execute(args);
            System.exit(exitCode);

        } catch (Exception e) {
            // An exception escaping execute is reduced to its message and exit status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    public static class CLIVersionProvider implements CommandLine.IVersionProvider {
        public String[] getVersion() {
            // Reads Implementation-Version from the jar manifest; getImplementationVersion returns
            // null when the manifest carries none.
            return new String[]{CLI.class.getPackage().getImplementationVersion()};
        }
    }

}
