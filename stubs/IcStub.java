/*
 * Stand-in for IC's REST API, for trying and testing icclient where IC can't be had. It answers
 * only the calls that icclient's Helper makes, working on a JSON data file of JVM instances and
 * code inventory records:
 *
 *   {"instances": [{"vmId": "...", "tags": {"AppEnv": "shop"}, "lastHeardTime": <epoch ms>,
 *                   "inventory": {"systemProperties": {"java.class.path": "...", "user.dir": "..."}}}],
 *    "codeInventory": [{"vmId": "...", "sourceName": "...", "className": "...", "methodName": "...",
 *                       "firstSeen": "2026-12-01T10:00:00", "lastSeen": "2026-12-02T10:00:00"}]}
 *
 * An instance without lastHeardTime counts as heard when the stand-in starts.
 * Start: java -cp target/icclient.jar stubs/IcStub.java --data FILE [--port 8085] [--key KEY]
 *        [--page-size 100] [--delay-ms 0]
 * It prints the base URL that icclient's --ic takes.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

public class IcStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern JVM_FILTER = Pattern.compile("tags\\.AppEnv='(.*)'");
    private static final Pattern CODE_FILTER = Pattern.compile("AppEnv CONTAINS '(.*)'");
    private static final Pattern REPORT_PATH = Pattern.compile("/public/report/(jvmInventory|codeInventory)/([^/]+)");
    private static final String INSTANCE_PATH = "/public/instance/";

    /** A report made by a POST: its kind, when it stops PROCESSING, and all its data. */
    private record Report(String kind, long readyAt, ArrayNode data) {
    }

    private final HttpServer server;
    private final String key;
    private final int pageSize;
    private final long delayMs;
    private final List<JsonNode> instances;
    private final JsonNode records;
    private final Map<String, Report> reports = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public IcStub(Path dataFile, int port, String key, int pageSize, long delayMs) throws IOException {
        JsonNode data = MAPPER.readTree(dataFile.toFile());
        long now = System.currentTimeMillis();
        instances = StreamSupport.stream(data.path("instances").spliterator(), false)
                .map(i -> i.has("lastHeardTime") ? i : ((ObjectNode) i).put("lastHeardTime", now))
                .toList();
        records = data.path("codeInventory");
        this.key = key;
        this.pageSize = pageSize;
        this.delayMs = delayMs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/public/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8085", "--key", "secret",
                "--page-size", "100", "--delay-ms", "0"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--data")) {
            System.err.println("Usage: IcStub --data FILE [--port N] [--key KEY] [--page-size N] [--delay-ms N]");
            System.exit(2);
        }
        IcStub stub = new IcStub(Path.of(options.get("--data")), Integer.parseInt(options.get("--port")),
                options.get("--key"), Integer.parseInt(options.get("--page-size")), Long.parseLong(options.get("--delay-ms")));
        System.out.println(stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/public";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange);
            } catch (RuntimeException ex) {
                send(exchange, 400, MAPPER.createObjectNode().put("message", String.valueOf(ex.getMessage())));
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher report = REPORT_PATH.matcher(path);
        if (!key.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            send(exchange, 403, null);
        } else if (method.equals("POST") && path.equals("/public/report/jvmInventory/")) {
            create(exchange, "jvmInventory", jvmInventory(MAPPER.readTree(exchange.getRequestBody())));
        } else if (method.equals("POST") && path.equals("/public/report/codeInventory")) {
            create(exchange, "codeInventory", codeInventory(MAPPER.readTree(exchange.getRequestBody())));
        } else if (method.equals("GET") && report.matches()) {
            page(exchange, report.group(1), report.group(2), exchange.getRequestURI().getQuery());
        } else if (method.equals("GET") && path.startsWith(INSTANCE_PATH)) {
            String vmId = path.substring(INSTANCE_PATH.length());
            JsonNode instance = instances.stream().filter(i -> vmId.equals(i.path("vmId").asText())).findFirst().orElse(null);
            send(exchange, instance == null ? 404 : 200, instance);
        } else {
            send(exchange, 404, null);
        }
    }

    private void create(HttpExchange exchange, String kind, ArrayNode data) throws IOException {
        String id = String.valueOf(lastId.incrementAndGet());
        reports.put(id, new Report(kind, System.currentTimeMillis() + delayMs, data));
        send(exchange, 202, MAPPER.createObjectNode().put("reportId", id).put("state", state(reports.get(id))));
    }

    private static String state(Report report) {
        return System.currentTimeMillis() < report.readyAt() ? "PROCESSING" : "SUCCEEDED";
    }

    /** One page of a report; afterToken is the index of the page's first entry. */
    private void page(HttpExchange exchange, String kind, String id, String query) throws IOException {
        Report report = reports.get(id);
        if (report == null || !report.kind().equals(kind)) {
            send(exchange, 404, null);
            return;
        }
        String state = state(report);
        ObjectNode answer = MAPPER.createObjectNode().put("reportId", id).put("state", state);
        ArrayNode page = answer.putArray("data");
        if (state.equals("SUCCEEDED")) {
            int from = query == null ? 0 : Integer.parseInt(query.substring(query.indexOf("afterToken=") + "afterToken=".length()));
            int to = Math.min(from + pageSize, report.data().size());
            for (int i = from; i < to; i++) {
                page.add(report.data().get(i));
            }
            if (to < report.data().size()) {
                answer.put("afterToken", String.valueOf(to));
            }
        }
        send(exchange, 200, answer);
    }

    /**
     * The instances whose AppEnv tag equals the filter's and that were heard between "from" and
     * "to" days ago, as one JVM entry listing them, the most recently heard first.
     */
    private ArrayNode jvmInventory(JsonNode body) {
        String appEnv = match(JVM_FILTER, body.path("filter").path(0).asText());
        long now = System.currentTimeMillis();
        long earliest = now - days(body.path("from").asText()) * DAY_MS;
        long latest = now - days(body.path("to").asText()) * DAY_MS;
        ArrayNode details = MAPPER.createArrayNode();
        instances.stream()
                .filter(i -> appEnv.equals(i.path("tags").path("AppEnv").asText(null)))
                .filter(i -> i.path("lastHeardTime").asLong() >= earliest && i.path("lastHeardTime").asLong() <= latest)
                .sorted(Comparator.comparingLong((JsonNode i) -> i.path("lastHeardTime").asLong()).reversed())
                .forEach(i -> details.addObject().put("vmId", i.path("vmId").asText()));
        ArrayNode data = MAPPER.createArrayNode();
        if (!details.isEmpty()) {
            data.addObject().set("details", details);
        }
        return data;
    }

    /**
     * The records of the instances whose AppEnv contains the filter's, one entry a source, class
     * and method, with the earliest firstSeen and the latest lastSeen among them.
     */
    private ArrayNode codeInventory(JsonNode body) {
        String appEnv = match(CODE_FILTER, body.path("filter").path(0).asText());
        List<String> vmIds = instances.stream()
                .filter(i -> i.path("tags").path("AppEnv").asText("").contains(appEnv))
                .map(i -> i.path("vmId").asText())
                .toList();
        Map<List<String>, ObjectNode> entries = new LinkedHashMap<>();
        for (JsonNode r : records) {
            if (!vmIds.contains(r.path("vmId").asText())) {
                continue;
            }
            List<String> name = Arrays.asList(r.path("sourceName").asText(null), r.path("className").asText(null),
                    r.path("methodName").asText(null));
            ObjectNode entry = entries.computeIfAbsent(name, n -> MAPPER.createObjectNode()
                    .put("sourceName", n.get(0)).put("className", n.get(1)).put("methodName", n.get(2))
                    .put("firstSeen", r.path("firstSeen").asText()).put("lastSeen", r.path("lastSeen").asText()));
            if (date(r, "firstSeen").isBefore(date(entry, "firstSeen"))) {
                entry.put("firstSeen", r.path("firstSeen").asText());
            }
            if (date(r, "lastSeen").isAfter(date(entry, "lastSeen"))) {
                entry.put("lastSeen", r.path("lastSeen").asText());
            }
        }
        return MAPPER.createArrayNode().addAll(entries.values());
    }

    private static String match(Pattern pattern, String filter) {
        Matcher m = pattern.matcher(filter);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unknown filter " + filter);
        }
        return m.group(1);
    }

    /** "30d" is 30 days. */
    private static long days(String relative) {
        if (!relative.endsWith("d")) {
            throw new IllegalArgumentException("Unknown time " + relative);
        }
        return Long.parseLong(relative.substring(0, relative.length() - 1));
    }

    private static LocalDateTime date(JsonNode node, String field) {
        return LocalDateTime.parse(node.path(field).asText());
    }

    private static void send(HttpExchange exchange, int code, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
