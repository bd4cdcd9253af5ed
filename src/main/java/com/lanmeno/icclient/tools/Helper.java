/*
 * Provides static helpers for a report API client, reading and writing JSON, and exporting report
 * details. One shared Jackson mapper, set up once in the static block, is used by the JSON
 * wrappers and the report download. Requests are built as maps, turned into JSON by toJson, and
 * POSTed. runCodeInventory goes through createReport, while runJVMInventory repeats the same POST
 * flow inline. In both, the reply is parsed back through readJson. Finished reports are fetched by
 * id through a recursive GET that follows afterToken pages and polls while the state is
 * PROCESSING. writeCSV flattens jar, class and method details into one pipe-separated row per
 * leaf.
 */
package com.lanmeno.icclient.tools;

import com.lanmeno.icclient.codeinventory.report.ClassDetail;
import com.lanmeno.icclient.codeinventory.report.JarDetail;
import com.lanmeno.icclient.codeinventory.report.MethodDetail;
import com.lanmeno.icclient.report.Report;
import com.lanmeno.icclient.report.codeinventory.CodeInventoryReport;
import com.lanmeno.icclient.report.instance.JVMFullInstance;
import com.lanmeno.icclient.report.jvminventory.JVMInventoryReport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Helper {

    private static final String APPLICATION_JSON = "application/json";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Compared against tryCount, which starts at 0 and rises only on a PROCESSING reply, so counts
     * 0 through 30 are fetched and the 31st attempt throws. That is 31 fetches in all.
     */
    private static final int MAX_DOWNLOAD_TRIES = 30;
    /**
     * Twenty seconds between polls. With the limit above, a report that stays PROCESSING is given
     * up on after 31 sleeps, about 620 seconds.
     */
    private static final int MS_BETWEEN_DOWNLOAD_TRIES = 20000;
    
    static {
        // Registering the java.time module lets LocalDate and LocalDateTime values map to and from
        // JSON. Disabling timestamps makes them serialize as ISO-8601 strings instead of numeric
        // arrays.
        MAPPER.registerModule(new JavaTimeModule());
        MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
    
    public static String getBuildVersion() {
        // Reads Implementation-Version from the package's jar manifest, so this is null when the
        // class is not loaded from a jar carrying that attribute.
        return Helper.class.getPackage().getImplementationVersion();
    }

    /**
     * Parse failures are logged and turned into null rather than thrown, so every caller must
     * check for null.
     */
    public static <T> T readJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(Helper.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Same contract as the String overload: any read or parse IOException is logged and yields
     * null.
     */
    public static <T> T readJson(InputStream in, Class<T> clazz) {
        try {
            return MAPPER.readValue(in, clazz);
        } catch (IOException ex) {
            Logger.getLogger(Helper.class.getName()).log(Level.SEVERE, "Unable to read " + clazz, ex);
            return null;
        }
    }

    /**
     * Never throws. If serialization fails, a small JSON object naming the class is returned
     * instead, so callers always get a string.
     */
    public static String toJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(Helper.class.getName()).log(Level.SEVERE, "Unable to convert to JSON", ex);
            return "{\"invalid_json\": \"" + o.getClass().getSimpleName() + "\"}";
        }
    }

    public static Report runCodeInventory(String apiUrl, String key, String appEnv) throws IOException {
        Map<String, Object> body = new HashMap<>();
        // appEnv is placed verbatim between single quotes. For example, "prod" gives the single
        // filter "AppEnv CONTAINS 'prod'".
        List<String> filter = Arrays.asList("AppEnv CONTAINS '" + appEnv + "'");
        body.put("filter", filter);
        String reportName = "Unused code utility for appEnv=" + appEnv;
        body.put("reportName", reportName);

        final String apiBase = apiUrl + "/report/codeInventory";
        try {
            URL url = new URL(apiBase);
            return createReport(url, key, body);
        } catch (MalformedURLException ex) {
            // Folds the URL error into a plain IOException, so callers deal with one exception
            // type.
            throw new IOException("Invalid URL " + apiBase);
        }
    }

    /**
     * POSTs postParams as JSON with the API key header and treats only 202 Accepted as success.
     * Any other code, including 200, throws IOException. The reply body is parsed as a Report, and
     * null is returned if it is not valid JSON. The connection is disconnected in every case.
     */
    private static Report createReport(URL endpoint, String key, Map<String, Object> postParams) throws IOException {
        HttpURLConnection conn = null;
        final String bodyJson = toJson(postParams);

        try {
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("x-api-key", key);
            conn.setRequestProperty("accept", APPLICATION_JSON);
            conn.setRequestProperty("Content-Type", APPLICATION_JSON);
            // Must be set before getOutputStream, or the connection will not accept a request
            // body.
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = bodyJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }
            // Reading the code sends the request and waits for the reply, after the body stream
            // has been closed.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("Invalid response " + responseCode);
            }
            StringBuilder response = new StringBuilder();
            // The body is decoded as UTF-8. Lines are joined without line breaks, which is harmless
            // for JSON.
            try (BufferedReader  reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            return Helper.readJson(response.toString(), Report.class);
        } catch (ProtocolException ex) {
            Logger.getLogger(Helper.class.getName()).log(Level.SEVERE, "URL Error", ex);
            throw new IOException(ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same POST-and-parse flow as createReport, but with an equality filter on tags.AppEnv, empty
     * groupBy and sortBy, and a time window ending today. Details are requested.
     */
    public static Report runJVMInventory(String apiUrl, String key, String appEnv, LocalDate start) throws IOException {
        Map<String, Object> body = new HashMap<>();
        List<String> filter = Arrays.asList("tags.AppEnv='" + appEnv + '\'');
        body.put("filter", filter);
        List<String> groupBy = Collections.emptyList();
        body.put("groupBy", groupBy);
        List<String> sortBy = Collections.emptyList();
        body.put("sortBy", sortBy);
        // Whole days from start to today. A start ten days ago gives 10, and a start in the future
        // gives a negative count.
        long daysBehind = ChronoUnit.DAYS.between(start, LocalDate.now());
        // Because the string comes first, the char 'd' is appended as text rather than added as a
        // number. So 10 becomes "10d", paired with "0d" meaning today.
        String from = "" + daysBehind + 'd';
        body.put("from", from);
        body.put("to", "0d");
        body.put("details", true);
        String reportName = "Unused code utility for appEnv=" + appEnv;
        body.put("reportName", reportName);

        final String bodyJson = toJson(body);

        HttpURLConnection conn = null;
        final String apiBase = apiUrl + "/report/jvmInventory/";
        try {
            URL url = new URL(apiBase);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("x-api-key", key);
            conn.setRequestProperty("accept", APPLICATION_JSON);
            conn.setRequestProperty("Content-Type", APPLICATION_JSON);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = bodyJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }
            int responseCode = conn.getResponseCode();
            // As in createReport, only 202 counts as success.
            if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException("Invalid response " + responseCode);
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            return Helper.readJson(response.toString(), Report.class);
        } catch (MalformedURLException | ProtocolException ex) {
            Logger.getLogger(Helper.class.getName()).log(Level.SEVERE, "URL Error", ex);
            throw new IOException(ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The report id is appended after the trailing slash, for example apiUrl +
     * "/report/jvmInventory/abc".
     */
    public static JVMInventoryReport downloadJVMInventory(String apiUrl, String key, String reportId) throws IOException {
        final String apiBase = apiUrl + "/report/jvmInventory/";
        return downloadFullReport(apiBase, key, reportId, JVMInventoryReport.class);
    }

    /**
     * Same as the JVM variant, but for the code inventory path and result type.
     */
    public static CodeInventoryReport downloadCodeInventory(String apiUrl, String key, String reportId) throws IOException {
        final String apiBase = apiUrl + "/report/codeInventory/";
        return downloadFullReport(apiBase, key, reportId, CodeInventoryReport.class);
    }

    private static <T extends Report> T downloadFullReport(String apiBase, String key, String reportId, Class<T> reportType) throws IOException {
        // Starts the recursion with no retries used and no page token, which means the first page.
        return downloadFullReport(0, apiBase, key, reportId, reportType, null);
    }

    /**
     * Fetches one page and, while afterToken is present, recursively fetches and merges the
     * following pages with the same tryCount. Only after merging is the state checked. SUCCEEDED
     * returns the merged report. PROCESSING sleeps and re-downloads from this same page with
     * tryCount + 1, and that result replaces r. A null or any other state throws. Recursion depth
     * grows with both the page count and the retries.
     */
    private static <T extends Report> T downloadFullReport(int tryCount, String apiBase, String key, String reportId, Class<T> reportType, String afterToken) throws IOException {
        if (tryCount > MAX_DOWNLOAD_TRIES) {
            throw new IOException("Tried to download report " + reportId + ' ' + tryCount + " times.");
        }

        // The token is appended unencoded. For example, reportId "r1" and token "t2" give apiBase
        // + "r1?afterToken=t2".
        String urlStr = apiBase + reportId + (afterToken == null ? "" : ("?afterToken=" + afterToken));
        // A bad URL throws MalformedURLException here, before the try, straight to the caller.
        URL url = new URL(urlStr);
        HttpURLConnection conn = null;
        T r;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("x-api-key", key);
            conn.setRequestProperty("accept", APPLICATION_JSON);
            conn.connect();

            int statusCode = conn.getResponseCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // Uses the shared MAPPER, so java.time fields are parsed by the module
                    // registered above.
                    r = MAPPER.readValue(conn.getInputStream(), reportType);
                    if (r.getAfterToken() != null) {
                        // The next page is fetched while this connection is still open. It is
                        // closed only when this call's finally block runs.
                        T nextPage = downloadFullReport(tryCount, apiBase, key, reportId, reportType, r.getAfterToken());
                        r.mergeWith(nextPage);
                    }
                    // A missing state is rejected, and the message then reads "state is null".
                    if (null == r.getState()) {
                        throw new IOException("Report " + r.getReportId() + " state is " + r.getState());
                    } else {
                        switch (r.getState()) {
                            case "SUCCEEDED":
                                break;
                            case "PROCESSING":
                                // sleep then redownload
                                Thread.sleep(MS_BETWEEN_DOWNLOAD_TRIES);
                                // Re-requests from the same afterToken, so the pages merged above
                                // are thrown away and fetched again.
                                r = downloadFullReport(tryCount + 1, apiBase, key, reportId, reportType, afterToken);
                                break;
                            default:
                                throw new IOException("Report " + r.getReportId() + " state is " + r.getState());
                        }
                    }
                    break;
                // Each error status gets its own message. 403 means the key was refused, 404 means
                // an unknown report id, and any other non-200 code gets a generic message.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new IOException("API key not accepted");
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException("Report " + reportId + " not found");
                default:
                    throw new IOException("Unable to read report " + reportId);
            }
        } catch (IOException ex) {
            // Rethrown as-is so that only the InterruptedException below is wrapped.
            throw ex;
        } catch (InterruptedException interrupted) {
            // An interrupted sleep surfaces as an IOException with the interruption as its cause.
            throw new IOException(interrupted);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return r;
    }

    /**
     * GETs apiBase + "/instance/" + instanceId. Any status other than 200 yields null instead of
     * an exception.
     */
    public static JVMFullInstance readFullInstance(String apiBase, String key, String instanceId) throws IOException {
        URL url = new URL(apiBase + "/instance/" + instanceId);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("x-api-key", key);
            conn.setRequestProperty("accept", APPLICATION_JSON);
            conn.connect();

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // A fresh mapper is used here, not MAPPER, so the java.time module and date settings
            // above do not apply to this parse.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(conn.getInputStream(), JVMFullInstance.class);
        } catch (MalformedURLException ex) {
            return null;
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A null or empty filter array accepts every class. Otherwise the name matches if it contains
     * any filter as a substring. With {"com.example"}, "com.example.Foo" is true and "org.Bar" is
     * false. An empty-string filter matches every name.
     */
    public static boolean isClassInFilter(String[] filters, String className) {
        if (filters == null) {
            return true;
        }
        if (filters.length == 0) {
            return true;
        }
        for (String filter : filters) {
            if (className.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes toJson's output as UTF-8, creating or truncating the file. Because toJson never
     * throws, the fallback invalid_json object may be written. False is returned only when the
     * write itself fails.
     */
    public static boolean saveObj(Object o, Path p) {
        try {
            final String json = toJson(o);
            Files.write(p, json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes one row per method. A class with no methods gets one row with the method columns left
     * at their defaults. A jar with no classes gets one row with only the jar columns filled. Jar
     * and class totals are repeated on every row beneath them. I/O errors are printed and not
     * thrown, so the caller cannot tell that the write failed.
     */
    public static void writeCSV(SortedMap<String, JarDetail> jarFiles, Path p){
        System.out.println("Saving CSV to " + p);
        
        String csvsep = "|";
        FileWriter fileWriter = null;
        BufferedWriter writer = null;

        try {
            // FileWriter overwrites any existing file and encodes with the platform default
            // charset.
            fileWriter = new FileWriter(p.toFile());
            writer = new BufferedWriter(fileWriter);
            
            String header = CSVRecord.getHeader(csvsep);
            writer.write(header);

            // Jars are visited in the SortedMap's key order.
            for(String jarName : jarFiles.keySet()){
                JarDetail jdetails = jarFiles.get(jarName);
                if(jdetails.getClasses().isEmpty()) {
                    CSVRecord record = new CSVRecord();
                    record.sourceName = jarName;
                    record.source_firstseen = jdetails.getFirstSeen();
                    record.source_lastseen = jdetails.getLastSeen();
                    record.classes_used = jdetails.getClassesUsed();
                    record.classes_unused = jdetails.getClassesUnused();

                    // The separator is written before each record, so the header stays on the
                    // first line and the file has no trailing line break.
                    writer.write(System.lineSeparator() + record.toString(csvsep));
                } else {
                    for(String classKey : jdetails.getClasses().keySet()){
                        ClassDetail cdetails = jdetails.getClasses().get(classKey);

                        if(cdetails.getMethods().isEmpty()) {
                            CSVRecord record = new CSVRecord();
                            record.sourceName = jarName;
                            record.source_firstseen = jdetails.getFirstSeen();
                            record.source_lastseen = jdetails.getLastSeen();
                            record.classes_used = jdetails.getClassesUsed();
                            record.classes_unused = jdetails.getClassesUnused();

                            record.className = classKey;
                            record.class_firstseen = cdetails.getFirstSeen();
                            record.class_lastseen = cdetails.getLastSeen();
                            record.methods_used = cdetails.getMethodsUsed();
                            record.methods_unused = cdetails.getMethodsUnused();
                            
                            writer.write(System.lineSeparator() + record.toString(csvsep));
                        } else {
                            for(String methodKey : cdetails.getMethods().keySet()){
                                MethodDetail mdetails = cdetails.getMethods().get(methodKey);
                                CSVRecord record = new CSVRecord();
                                record.sourceName = jarName;
                                record.source_firstseen = jdetails.getFirstSeen();
                                record.source_lastseen = jdetails.getLastSeen();
                                record.classes_used = jdetails.getClassesUsed();
                                record.classes_unused = jdetails.getClassesUnused();

                                record.className = classKey;
                                record.class_firstseen = cdetails.getFirstSeen();
                                record.class_lastseen = cdetails.getLastSeen();
                                record.methods_used = cdetails.getMethodsUsed();
                                record.methods_unused = cdetails.getMethodsUnused();

                                record.methodName = methodKey;
                                record.method_firstseen = mdetails.getFirstSeen();
                                record.method_lastseen = mdetails.getLastSeen();
                                // The method's state string fills the method_used column.
                                record.method_used = mdetails.getState();
                                
                                writer.write(System.lineSeparator() + record.toString(csvsep));
                            }
                        }
                    }
                }
            }
            
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {     
                if (writer != null) {
                    writer.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Holds one flat CSV row. Unset fields default to empty strings, zero counts and null dates,
     * and null dates are written as empty fields.
     */
    private static class CSVRecord {
        public String sourceName = "";
        public LocalDateTime source_firstseen = null;
        public LocalDateTime source_lastseen = null;
        public Integer classes_used = 0;
        public Integer classes_unused = 0;
        public String className = "";
        public LocalDateTime class_firstseen = null;
        public LocalDateTime class_lastseen = null;
        public Integer methods_used = 0;
        public Integer methods_unused = 0;
        public String methodName = "";
        public LocalDateTime method_firstseen = null;
        public LocalDateTime method_lastseen = null;
        public String method_used = "";
        
        public CSVRecord(){
        }
        
        /**
         * The field order here must match getHeader, with 14 columns. Names and dates are quoted
         * and counts are written raw. methodName is appended unquoted. A row with only className
         * "A" set starts "", then two empty date fields, then 0, 0, then "A".
         */
        public String toString(String sep) {
            StringBuilder sb = new StringBuilder();
            
            sb.append(quote(sourceName)).append(sep);
            sb.append(safeDate(source_firstseen)).append(sep);
            sb.append(safeDate(source_lastseen)).append(sep);
            sb.append(classes_used).append(sep);
            sb.append(classes_unused).append(sep);
            sb.append(quote(className)).append(sep);
            sb.append(safeDate(class_firstseen)).append(sep);
            sb.append(safeDate(class_lastseen)).append(sep);
            sb.append(methods_used).append(sep);
            sb.append(methods_unused).append(sep);
            sb.append(methodName).append(sep);
            sb.append(safeDate(method_firstseen)).append(sep);
            sb.append(safeDate(method_lastseen)).append(sep);
            sb.append(quote(method_used));
            
            return sb.toString(); 
        }
        
        /**
         * Quotes all 14 column names in the same order toString writes the values.
         */
        public static String getHeader(String sep) {
            StringBuilder sb = new StringBuilder();
            
            sb.append("\"sourceName\"").append(sep);
            sb.append("\"source_firstseen\"").append(sep);
            sb.append("\"source_lastseen\"").append(sep);
            sb.append("\"classes_used\"").append(sep);
            sb.append("\"classes_unused\"").append(sep);
            sb.append("\"className\"").append(sep);
            sb.append("\"class_firstseen\"").append(sep);
            sb.append("\"class_lastseen\"").append(sep);
            sb.append("\"methods_used\"").append(sep);
            sb.append("\"methods_unused\"").append(sep);
            sb.append("\"methodName\"").append(sep);
            sb.append("\"method_firstseen\"").append(sep);
            sb.append("\"method_lastseen\"").append(sep);
            sb.append("\"method_used\"");
            
            return sb.toString();
        }

        private String quote(String s) {
            // Wraps the value without escaping, and a null value becomes "null" inside quotes.
            return "\"" + s + "\"";
        }

        /**
         * Returns an empty field for null. Otherwise it returns the quoted ISO-8601 form from
         * LocalDateTime.toString.
         */
        private String safeDate(LocalDateTime date) {
            if(date == null) {
                return "";
            } 
            
            return quote(date.toString());
        }
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        if (os == null) {
            return false;
        }
        // Lower-cases os.name and looks for "windows". A missing property counts as not Windows.
        return os.toLowerCase().contains("windows");
    }
}
