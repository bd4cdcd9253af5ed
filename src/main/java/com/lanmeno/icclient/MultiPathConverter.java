/*
 * Picocli converter that turns a semicolon-separated option value into a sorted, de-duplicated set
 * of paths, expanding each entry with ExpandDirectoryWildcards and then checking every resulting
 * path.
 */
package com.lanmeno.icclient;

import com.lanmeno.icclient.tools.ExpandDirectoryWildcards;
import com.lanmeno.icclient.tools.Scanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import picocli.CommandLine;

// Parses a semicolon separated list of paths. Directories are just directories, while jars may contain
// wildcards like /usr/home/stuff/* to parse all jars under a particular directory.
public class MultiPathConverter implements CommandLine.ITypeConverter<SortedSet<Path>> {
    
    @Override
    public SortedSet<Path> convert(String s) throws Exception {
        
        // A null or empty value yields an empty set rather than an error.
        if (s != null && !s.isEmpty()) {
            String[] split = s.split(";");
            // TreeSet orders paths by Path's natural ordering and drops duplicates, e.g.
            // "a.jar;a.jar" gives one entry.
            SortedSet<Path> files = Arrays.stream(split)
                    .flatMap(strP -> ExpandDirectoryWildcards.resolveFilePattern(strP).stream())
                    .collect(Collectors.toCollection(TreeSet::new));
            
            // Problems are collected before failing so one error lists every bad path, sorted and
            // one per line.
            SortedSet<String> problems = new TreeSet<>();
            for (Path p : files) {
                if (!Files.exists(p))  {
                    problems.add("Path at " + p + " does not exist.");
                } else if (!Files.isDirectory(p) && !Scanner.isJavaRelatedFile(p)) {
                    // accept directories and Java related files only
                    problems.add("Path at " + p + " is neither a directory nor a Java file");
                }
            }
            if (!problems.isEmpty()) {
                String problemJars = problems.stream().collect(Collectors.joining("\n"));
                // Thrown from convert, so picocli reports it as an invalid value for the option.
                throw new RuntimeException("Unable to process Java code in: " + problemJars);
            }
            return files;
        } else {
            return new TreeSet<>();
        }
    }
    
}
