/*
 * Stand-in for the vendor's web services: the host services.vendor.example.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Endpoints of services.vendor.example.
 * <p>
 * POST /reports takes a problem report as multipart/form-data. Each report is saved in a folder of
 * its own under the folder named by the system property {@code server.reports} (default
 * {@code server-reports} in java.io.tmpdir): text fields as name=value lines in {@code fields.txt} (line
 * breaks and backslashes escaped as \n, \r and \\), every other part (a file) as a file named by
 * its filename, or else its field name.
 */
class VendorHandler extends Routes {

    private static final Pattern PARAM = Pattern.compile(";\\s*([\\w-]+)=(\"[^\"]*\"|[^;]*)");


    VendorHandler () {
        on("/reports", this::report);
        on("/releases/", new UpdatesHandler());
    }


    private void report ( HttpExchange ex ) throws IOException {
        if (!Http.method(ex, "POST"))
            return;
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (boundary == null || !parse(Http.body(ex), boundary, fields, files)) {
            Http.error(ex, 400, "Not a multipart/form-data body");
            return;
        }
        Path dir = save(fields, files);
        System.out.println("Report " + dir + ": " + fields.size() + " fields, files " + files.keySet()
                + ", from " + fields.getOrDefault("customer-name", "(no name)"));
        Http.json(ex, 200, Map.of("success", true));
    }


    /**
     * Splits a multipart body into text fields and files.
     *
     * @return false if the body is not multipart with that boundary
     */
    static boolean parse ( byte[] body, String boundary, Map<String, String> fields,
            Map<String, byte[]> files ) {
        // ISO-8859-1 keeps one char per byte, so the parts go back to bytes unchanged.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split(Pattern.quote("\r\n--" + boundary), -1);
        for ( int i = 1; i < chunks.length; ++i ) {
            String chunk = chunks[i];
            if (chunk.startsWith("--"))
                return true; // closing delimiter
            int head = chunk.indexOf("\r\n");
            int end = chunk.indexOf("\r\n\r\n", head);
            if (head < 0 || end < 0)
                return false;
            String disposition = null, type = "text/plain";
            for ( String line : chunk.substring(head + 2, end).split("\r\n") ) {
                int colon = line.indexOf(':');
                String h = colon < 0 ? "" : line.substring(0, colon).trim();
                if (h.equalsIgnoreCase("Content-Disposition"))
                    disposition = line.substring(colon + 1);
                else if (h.equalsIgnoreCase("Content-Type"))
                    type = line.substring(colon + 1).trim();
            }
            String name = param(disposition, "name");
            if (name == null)
                return false;
            byte[] content = chunk.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            String filename = param(disposition, "filename");
            if (filename == null && type.toLowerCase(Locale.ROOT).startsWith("text/plain"))
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            else
                files.put(filename != null ? new File(filename).getName() : name, content);
        }
        return false; // no closing delimiter
    }


    /** @return the parameter's value in a header such as "form-data; name=\"x\"", or null */
    private static String param ( String header, String key ) {
        if (header == null)
            return null;
        Matcher m = PARAM.matcher(header);
        while (m.find())
            if (m.group(1).equalsIgnoreCase(key))
                return m.group(2).replaceAll("^\"|\"$", "").trim();
        return null;
    }


    private static Path save ( Map<String, String> fields, Map<String, byte[]> files ) throws IOException {
        Path root = Path.of(System.getProperty("server.reports",
                System.getProperty("java.io.tmpdir") + File.separator + "server-reports"));
        Files.createDirectories(root);
        JsonArray reports = Data.section("reports").getAsJsonArray();
        Path dir;
        synchronized (Data.class) {
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            for ( int n = reports.size() + 1; ; ++n ) {
                try {
                    dir = Files.createDirectory(root.resolve(stamp + "-" + n));
                    break;
                } catch (FileAlreadyExistsException e) { /* next number */ }
            }
            JsonObject report = new JsonObject();
            report.addProperty("folder", dir.toString());
            fields.forEach(report::addProperty);
            reports.add(report);
        }
        StringBuilder sb = new StringBuilder();
        fields.forEach((k, v) -> sb.append(k).append('=').append(v.replace("\\", "\\\\")
                .replace("\n", "\\n").replace("\r", "\\r")).append('\n'));
        Files.writeString(dir.resolve("fields.txt"), sb);
        for ( Map.Entry<String, byte[]> f : files.entrySet() )
            Files.write(dir.resolve(f.getKey()), f.getValue());
        return dir;
    }

}
