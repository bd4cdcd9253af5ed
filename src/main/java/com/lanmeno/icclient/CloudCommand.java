/*
 * Picocli mixin supplying the Intelligence Cloud endpoint and API key; because the options are
 * bound to setters, each value is checked while parsing and a bad one raises ParameterException,
 * which picocli reports as a usage error.
 */
package com.lanmeno.icclient;

import picocli.CommandLine;

// Not @Command -- allows commands to incorporate parameters into their other subcommands/options
public class CloudCommand {

    /**
     * Injected by picocli; the setters need it to build ParameterException against the right
     * command line.
     */
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;

    String icUrl;

    String apiKey;

    @CommandLine.Option(names = "--ic", required = true, description = "API endpoint copied from Intelligence Cloud", descriptionKey = "ic_endpoint")
    public void setIcUrl(String url) {
        if (url == null || url.isEmpty())   {
            throw new CommandLine.ParameterException(spec.commandLine(), "URL is required");
        }
        // The check is a plain suffix test, so a value ending in "/public/" with a trailing slash
        // is rejected.
        if (!url.endsWith("/public")) {
            throw new CommandLine.ParameterException(spec.commandLine(), "URL should end with /public");
        }
        this.icUrl = url;
    }

    /**
     * interactive = true lets picocli prompt for the key when the option is given without a value.
     */
    @CommandLine.Option(names = "--key", required = true, description = "Intelligence Cloud REST API Key", descriptionKey = "ic_api_key", interactive = true)
    public void setApiKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new CommandLine.ParameterException(spec.commandLine(), "Missing API Key");
        }
        this.apiKey = key;
    }
    

}
