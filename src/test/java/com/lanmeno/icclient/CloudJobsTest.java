package com.lanmeno.icclient;

import com.lanmeno.icclient.report.Report;
import com.lanmeno.icclient.report.codeinventory.CodeInventoryReport;
import com.lanmeno.icclient.tools.Helper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import picocli.CommandLine;
import stubs.IcStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that talk to IC, run through CLI against the IC stand-in. Its data: two recent
 * instances of AppEnv shop, one heard too long ago, one of AppEnv billing, and the code inventory
 * records of them, three of them for shop once merged; pages hold two entries.
 */
class CloudJobsTest {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static so startIc fills it once for the whole class; the forked JVMs of the last test read
     * from it too.
     */
    @TempDir
    static Path dir;

    static IcStub ic;

    @BeforeAll
    static void startIc() throws Exception {
        Path app = dir.resolve("app");
        jar(app.resolve("app.jar"), PathConverter.class);
        jar(app.resolve("lib/lib-a.jar"), AppEnvCommand.class);
        // Outside the class path, so only --extrajars brings it in: as a glob in this JVM, or as
        // *.jar in the forked one.
        jar(dir.resolve("extra/agent.jar"), CloudCommand.class);
        long now = System.currentTimeMillis();
        // Fills in vmId, the AppEnv tag and lastHeardTime in ms; the class path is joined with
        // File.pathSeparator, as class paths are on this platform.
        String instance = "{\"vmId\": \"%s\", \"tags\": {\"AppEnv\": \"%s\"}, \"lastHeardTime\": %d, \"inventory\": "
                + "{\"systemProperties\": {\"java.class.path\": \"app.jar" + File.pathSeparator + "lib/*.jar\", \"user.dir\": \"" + app + "\"}}}";
        String record = "{\"vmId\": \"%s\", \"sourceName\": \"%s\", \"className\": \"%s\", \"methodName\": \"%s\", "
                + "\"firstSeen\": \"%s\", \"lastSeen\": \"%s\"}";
        String pathConverter = "com/lanmeno/icclient/PathConverter";
        // The ages here are shop-new 1 s, shop-old 10 days, shop-stale 40 days and billing-1 now;
        // the tests expect the 40-day instance to fall outside the window the commands ask for.
        // shop-new and shop-old both record convert of PathConverter in app.jar, so shop's four
        // records merge into three entries.
        Files.writeString(dir.resolve("ic.json"), "{\"instances\": ["
                + String.join(",", instance.formatted("shop-old", "shop", now - 10 * DAY_MS),
                        instance.formatted("shop-new", "shop", now - 1000),
                        instance.formatted("shop-stale", "shop", now - 40 * DAY_MS),
                        instance.formatted("billing-1", "billing", now))
                + "], \"codeInventory\": ["
                + String.join(",", record.formatted("shop-new", "app.jar", pathConverter, "convert(java/lang/String)", "2026-11-02T00:00:00", "2026-12-01T00:00:00"),
                        record.formatted("shop-old", "app.jar", pathConverter, "convert(java/lang/String)", "2026-10-01T00:00:00", "2026-11-01T00:00:00"),
                        record.formatted("shop-new", "app.jar", pathConverter, "<init>()", "2026-11-02T00:00:00", "2026-12-01T00:00:00"),
                        record.formatted("shop-old", "gone.jar", "com/shop/Gone", "run()", "2026-10-01T00:00:00", "2026-10-02T00:00:00"),
                        record.formatted("billing-1", "billing.jar", "com/billing/Invoice", "total()", "2026-10-01T00:00:00", "2026-10-02T00:00:00"))
                + "]}");
        // Port 0 lets the system choose a free port, which url() reports; pages of 2 make the
        // three shop entries span two pages, and a delay of 0 makes every report SUCCEEDED at
        // once.
        ic = new IcStub(dir.resolve("ic.json"), 0, "secret", 2, 0);
    }

    @AfterAll
    static void stopIc() {
        ic.stop();
    }

    /**
     * Puts in one entry, the class's bytes under its package path, read from the compiled class
     * file beside c by its simple name, so only top-level classes work.
     */
    static void jar(Path jar, Class<?> c) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            out.putNextEntry(new ZipEntry(c.getName().replace('.', '/') + ".class"));
            in.transferTo(out);
        }
    }

    /** Runs the command in this JVM, the key typed at its prompt; returns the output folder. */
    static Path run(String... args) {
        Path out = dir.resolve("out-" + args[0] + "-" + System.nanoTime());
        List<String> all = new ArrayList<>(List.of(args));
        // --key comes last with no value, so the line fed to System.in answers its prompt.
        all.addAll(List.of("--output", out.toString(), "--ic", ic.url(), "--key"));
        InputStream stdin = System.in;
        // Swapped only for this call and restored in finally, so a failed assertion does not leave
        // later tests reading the fed bytes.
        System.setIn(new ByteArrayInputStream("secret\n".getBytes()));
        try {
            assertEquals(0, new CommandLine(new CLI()).execute(all.toArray(new String[0])));
        } finally {
            System.setIn(stdin);
        }
        return out;
    }

    static JsonNode json(Path file) throws IOException {
        return MAPPER.readTree(file.toFile());
    }

    @Test
    void jvmInventoryListsTheRecentInstancesOfTheAppEnvMostRecentFirst() throws Exception {
        // shop-new (1 s ago) comes before shop-old (10 days ago); shop-stale is too old and
        // billing-1 has another AppEnv.
        JsonNode report = json(run("jvm-inventory", "--appenv", "shop").resolve("jvmInventory.json"));
        assertEquals(1, report.get("data").size());
        assertEquals("[{\"vmId\":\"shop-new\"},{\"vmId\":\"shop-old\"}]", report.get("data").get(0).get("details").toString());
    }

    @Test
    void codeInventoryMergesAllPagesOfTheAppEnv() throws Exception {
        // Three entries need two pages of two, so this also checks that the second page, named by
        // afterToken, gets merged in.
        JsonNode data = json(run("code-inventory", "--appenv", "shop").resolve("codeInventory.json")).get("data");
        assertEquals(3, data.size());
        // Index 1 is convert because entries come in name order: within app.jar and the same
        // class, '<init>()' sorts before 'convert(...)' since '<' precedes 'c', and app.jar
        // precedes gone.jar.
        JsonNode convert = data.get(1);
        assertEquals("convert(java/lang/String)", convert.get("methodName").asText());
        // firstSeen comes from the shop-old record and lastSeen from the shop-new one, the
        // earliest and the latest of the pair.
        assertEquals("2026-10-01T00:00:00", convert.get("firstSeen").asText());
        assertEquals("2026-12-01T00:00:00", convert.get("lastSeen").asText());
        assertEquals("gone.jar", data.get(2).get("sourceName").asText());
    }

    @Test
    void unusedCodeDiffMarksTheClasspathCodeUsedOrUnused() throws Exception {
        Path out = run("unused-code-diff", "--appenv", "shop", "--methods", "--csv", "--showyourwork",
                "--classfilters", "com.lanmeno");
        JsonNode report = json(out.resolve("all-code.json"));
        assertEquals("shop-new", report.get("vmId").asText());
        assertEquals("com.lanmeno", report.get("classfilters").asText());
        JsonNode converter = report.get("jarFiles").get("app.jar").get("classes").get("com.lanmeno.icclient.PathConverter");
        assertEquals("used", converter.get("state").asText());
        assertEquals("used", converter.get("methods").get("convert(java/lang/String)").get("state").asText());
        JsonNode libA = report.get("jarFiles").get("lib-a.jar");
        assertEquals("unused", libA.get("classes").get("com.lanmeno.icclient.AppEnvCommand").get("state").asText());
        assertEquals("[]", report.get("summary").get("jars_only_in_ci").toString(), "gone.jar is filtered out");
        // Only PathConverter both passes the filter and is named by a record; AppEnvCommand is
        // unused and agent.jar is not scanned.
        assertEquals(1, report.get("summary").get("classes_used").asInt());
        assertTrue(Files.readString(out.resolve("all-code.csv")).contains("\"app.jar\""));
        for (String file : new String[]{"jvm-inventory.json", "instance.json", "local-jars.json", "code-inventory.json", "index.html"}) {
            assertTrue(Files.exists(out.resolve(file)), file);
        }
    }

    @Test
    void unusedCodeDiffTakesTheGivenVmIdOrOnlyTheExtraJars() throws Exception {
        // shop-old's records include gone.jar and no class filter is given, so that jar shows up
        // as known only to the records.
        JsonNode old = json(run("unused-code-diff", "--appenv", "shop", "--vmid", "shop-old").resolve("all-code.json"));
        assertEquals("shop-old", old.get("vmId").asText());
        assertEquals("[\"gone.jar\"]", old.get("summary").get("jars_only_in_ci").toString());

        Path agent = dir.resolve("extra/agent.jar");
        // --noclasspath drops app.jar and lib-a.jar; the glob ag*.jar matches agent.jar, and the
        // report stores the matched path rather than the pattern.
        JsonNode extra = json(run("unused-code-diff", "--appenv", "shop", "--noclasspath", "--extrajars",
                dir.resolve("extra") + "/ag*.jar").resolve("all-code.json"));
        assertEquals(agent.toString(), extra.get("extrajars").asText());
        assertTrue(extra.get("jarFiles").has("agent.jar"));
        assertFalse(extra.get("jarFiles").has("lib-a.jar"));

        Path none = run("unused-code-diff", "--appenv", "shop", "--noclasspath");
        assertFalse(Files.exists(none.resolve("all-code.json")));
    }

    @Test
    void downloadWaitsWhileTheReportIsProcessing() throws Exception {
        // A server of its own on the same data, with pages of 100 and a 3000 ms delay, so each
        // report stays PROCESSING for 3 s after creation.
        IcStub slow = new IcStub(dir.resolve("ic.json"), 0, "secret", 100, 3000);
        try {
            Report created = Helper.runCodeInventory(slow.url(), "secret", "shop");
            assertEquals("PROCESSING", created.getState());
            // Has to ask again until the state leaves PROCESSING; one page of 100 holds all three
            // entries.
            CodeInventoryReport report = Helper.downloadCodeInventory(slow.url(), "secret", created.getReportId());
            assertEquals("SUCCEEDED", report.getState());
            assertEquals(3, report.getData().size());
        } finally {
            slow.stop();
        }
    }

    @Test
    void refusedKeysAndUnknownIdsFail() throws Exception {
        // A wrong key gets 403 for every call; creation reports it by status, while download
        // reports it with its own message.
        assertEquals("Invalid response 403",
                assertThrows(IOException.class, () -> Helper.runCodeInventory(ic.url(), "wrong", "shop")).getMessage());
        String id = Helper.runCodeInventory(ic.url(), "secret", "shop").getReportId();
        assertEquals("API key not accepted",
                assertThrows(IOException.class, () -> Helper.downloadCodeInventory(ic.url(), "wrong", id)).getMessage());
        assertEquals("Report 999 not found",
                assertThrows(IOException.class, () -> Helper.downloadCodeInventory(ic.url(), "secret", "999")).getMessage());
        // An unknown vmId also gets 404, which readFullInstance turns into null rather than an
        // exception.
        assertNull(Helper.readFullInstance(ic.url(), "secret", "nobody"));
    }

    /** The paths that end the process, run through CLI.main in a JVM of their own, in extra/. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "1 | Invalid response 403       | --appenv shop --key             | wrong",
        "2 | URL should end with /public | --appenv shop --key --ic http://127.0.0.1:1/api | secret",
        "1 | Unable to load details for nobody | --appenv shop --key --vmid nobody | secret",
        "1 | Instance billing-1 AppEnv !=shop (billing) | --appenv shop --key --vmid billing-1 | secret",
        "1 | No recent JVMs matched this run. | --appenv nobody --key       | secret",
        "2 | does not exist.             | --appenv shop --key --extrajars /no/such.jar | secret",
        "0 | Saving JSON to               | --appenv shop                   | ''",
        "0 | extra/agent.jar             | --appenv shop --key --noclasspath --extrajars *.jar | secret",
    })
    void unusedCodeDiffInItsOwnProcess(int exitCode, String message, String args, String key) throws Exception {
        // Rows give the exit code, the expected output text, the arguments and the line typed at
        // stdin. Each row gets a fresh home whose properties file supplies the endpoint to every
        // row but the one with --ic, and the key to the row without --key, which types an empty
        // line.
        Path home = Files.createTempDirectory(dir, "home");
        Files.createDirectories(home.resolve(".azul"));
        Files.writeString(home.resolve(".azul/icclient.properties"), "ic_endpoint=" + ic.url() + "\nic_api_key=secret\n");
        // Uses the running JDK's java with the test class path; -Duser.home makes the child's
        // Constants.HOME_FOLDER this fresh home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), CLI.class.getName(),
                "unused-code-diff", "--output", home.resolve("out").toString()));
        command.addAll(List.of(args.split(" ")));
        // Working directory extra/ lets the relative *.jar of the last row match agent.jar; stderr
        // is merged so refusals show in the output.
        Process process = new ProcessBuilder(command).directory(dir.resolve("extra").toFile()).redirectErrorStream(true).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write((key + "\n").getBytes());
        }
        // Read to the end before waitFor, so a full output pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), output);
        assertTrue(output.contains(message), output);
    }
}
