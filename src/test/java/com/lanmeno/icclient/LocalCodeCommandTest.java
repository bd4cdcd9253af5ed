/*
 * Runs the local-code subcommand through picocli in this JVM on three inputs: a jar, a classes
 * folder laid out by package, and a folder with one loose class file, all built from this
 * project's compiled classes in a temp dir. It then reads local-code.json; with no code inventory
 * involved, every class and method is expected unused. A second test checks the refusals printed
 * to the error writer.
 */
package com.lanmeno.icclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalCodeCommandTest {

    @TempDir
    Path dir;

    /**
     * Reads the compiled class file beside c by its simple name, so only top-level classes can be
     * copied; out stays open for the caller to close.
     */
    static void copyClass(Class<?> c, OutputStream out) throws Exception {
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            in.transferTo(out);
        }
    }

    @Test
    void listsClassesAndMethodsOfJarsAndFoldersAsUnused() throws Exception {
        Path jar = dir.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("com/lanmeno/icclient/PathConverter.class"));
            copyClass(PathConverter.class, out);
        }
        Path classes = dir.resolve("classes");
        Path classFile = classes.resolve("com/lanmeno/icclient/AppEnvCommand.class");
        Files.createDirectories(classFile.getParent());
        try (OutputStream out = Files.newOutputStream(classFile)) {
            copyClass(AppEnvCommand.class, out);
        }

        Path loose = dir.resolve("loose");
        Files.createDirectories(loose);
        // Sits at the folder root, outside its package path; the expected dotted key means the
        // class name is taken from the file's contents, not its location.
        try (OutputStream out = Files.newOutputStream(loose.resolve("PathConverter.class"))) {
            copyClass(PathConverter.class, out);
        }

        int code = new CommandLine(new CLI()).execute("local-code", "--appenv", "shop", "--output", dir.resolve("out").toString(),
                "-file", jar.toString(), "-file", classes.toString(), "-file", loose.toString());

        assertEquals(0, code);
        JsonNode jars = new ObjectMapper().readTree(dir.resolve("out/local-code.json").toFile()).get("jarFiles");
        JsonNode converter = jars.get("lib.jar").get("classes").get("com.lanmeno.icclient.PathConverter");
        assertEquals("unused", converter.get("state").asText());
        assertEquals("unused", converter.get("methods").get("convert(java/lang/String)").get("state").asText());
        // Folders are keyed by their absolute path, the jar by its file name alone.
        JsonNode appEnv = jars.get(classes.toAbsolutePath().toString()).get("classes").get("com.lanmeno.icclient.AppEnvCommand");
        assertEquals("unused", appEnv.get("methods").get("<init>()").get("state").asText());
        assertTrue(jars.get(loose.toAbsolutePath().toString()).get("classes").has("com.lanmeno.icclient.PathConverter"));
    }

    @Test
    void refusesFilesThatAreMissingOrNeitherFolderNorJar() throws Exception {
        // Exists, but is neither a folder nor a jar.
        Path text = Files.writeString(dir.resolve("notes.txt"), "x");
        assertTrue(refusal("missing.jar").contains("missing.jar does not exist"));
        assertTrue(refusal(text.toString()).contains(text + " is neither a directory nor a jar"));
    }

    private String refusal(String file) {
        StringWriter err = new StringWriter();
        CommandLine cmd = new CommandLine(new CLI());
        cmd.setErr(new PrintWriter(err));
        // Both refusals end with exit code 2, picocli's code for invalid input, and their text
        // goes to the error writer set above.
        assertEquals(2, cmd.execute("local-code", "--appenv", "shop", "--output", dir.toString(), "-file", file));
        return err.toString();
    }
}
