/*
 * Converter for the output directory: a missing path is created as a single directory, an existing
 * non-directory is rejected, and the path is returned as given, not made absolute.
 */
package com.lanmeno.icclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import picocli.CommandLine;

public class PathConverter implements CommandLine.ITypeConverter<Path> {

    @Override
    public Path convert(String value) {
        Path p = Paths.get(value);

        if (!Files.exists(p))   {
            try {
                // createDirectory makes only the last level, so a value whose parent is missing
                // ends in the exception below.
                Files.createDirectory(p);
            } catch (IOException e) {
                throw new RuntimeException("Unable to create directory " + value);
            }
        } else if (!Files.isDirectory(p)) {
            throw new RuntimeException(value + " is not a directory");
        }

        return p;
    }
}
