/*
 * Turns path patterns containing '*' into concrete paths. resolveFilePattern walks the folder
 * before the first '*' and matches every file against the whole pattern as a glob. expandWildcards
 * handles directory wildcards instead. It replaces each path whose directory part has a '*' with
 * the subdirectories found where the '*' stands, then calls itself until none remain. A file name
 * ending in '*.jar' or '*.class' does not count as a directory wildcard, so expansion leaves it in
 * place.
 */
package com.lanmeno.icclient.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpandDirectoryWildcards {

    /**
     * A pattern without '*' is returned as one path, unchecked. Otherwise every file below the
     * folder that holds the first '*' (the current folder when the text before it has no
     * separator) is matched against the whole pattern as a glob; an IOException yields an empty
     * set.
     */
    public static Set<Path> resolveFilePattern(String pattern) {
        if (! pattern.contains("*")) {
            Set<Path> r = new HashSet<>();
            r.add(Paths.get(pattern));
            return r;
        }
        int firstWild = pattern.indexOf('*');

        String startDir = pattern.substring(0, firstWild);

        // The current folder is walked as "", so its paths carry no "./" that the glob would miss.
        int lastSeparator = Math.max(startDir.lastIndexOf('/'), startDir.lastIndexOf(File.separatorChar));
        Path basePath = Paths.get(startDir.substring(0, lastSeparator + 1));


        Set<Path> result = new HashSet<>();

        // Backslashes escape characters in a glob, so each '\' is doubled to match literally; the
        // regex "\\\\" matches one backslash and the replacement writes two.
        String fixWindowsPaths = pattern.replaceAll("\\\\", "\\\\\\\\");

        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + fixWindowsPaths);

        try (Stream<Path> stream = Files.walk(basePath)) {
            // Matching is done on the walked paths, which begin with basePath, before they are
            // made absolute; so the pattern must use the same relative form.
            result = stream.filter(matcher::matches).map(Path::toAbsolutePath).collect(Collectors.toSet());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true if any path holds a directory wildcard; an AtomicBoolean is used because the
     * lambda cannot assign a local variable.
     */
    static boolean hasWildcardInPaths(Set<Path> paths) {
        AtomicBoolean answer = new AtomicBoolean(false);

        paths.forEach(path -> {
            if (hasWildcardInPath(path)) {
                answer.set(true);
            }
        });

        return answer.get();
    }

    static boolean hasWildcardInPath(Path path) {
        String dir = path.toString();
        boolean jarReference = dir.toLowerCase().endsWith("*.jar");
        boolean classReference = dir.toLowerCase().endsWith("*.class");
        if (! jarReference && ! classReference) {
            if (path.toString().contains("*")) {
                return true;
            }
        } else {
            if (path.getParent() != null && path.getParent().toString().contains("*")) {
                return true;
            }
        }
        return false;
    }

    public static Path beforeWildcard(Path p) {
        String input = p.toString();
        int index = input.contains("*") ?
                input.indexOf("*") :
                0;
        return Paths.get(input.substring(0, index));
    }

    public static Path afterWildcard(Path p) {
        String input = p.toString();
        int index = input.contains("*") ?
                input.indexOf("*") :
                0;
        return Paths.get(input.substring(index + 1));

    }

    public static Set<Path> expandWildcards(Set<Path> paths) {
        Set<Path> expandeddirs = new HashSet<>();

        for (Path path : paths) {
            String dir = path.toString();
            if (hasWildcardInPath(path)) {
                Path b = beforeWildcard(path);
                Path a = afterWildcard(path);
                try (Stream<Path> entries = Files.walk(b, 1)) {
                    entries
                            .filter(entry -> entry.toFile().isDirectory())
                            .filter(entry -> ! entry.equals(b))
                            .forEach(entry -> expandeddirs.add(Paths.get(entry.toString(), a.toString())));
                } catch (NoSuchFileException e) {
                    // base directory does not exist; nothing to expand
                } catch (IOException e) {
                    System.out.println("Could not expand wildcards in " + dir + " " + e);
                }
            } else {
                // Paths without a directory wildcard are kept unchanged.
                expandeddirs.add(Paths.get(dir));
            }
        }
        if (hasWildcardInPaths(expandeddirs)) {
            return expandWildcards(expandeddirs);
        } else {
            return expandeddirs;
        }
    }
}
