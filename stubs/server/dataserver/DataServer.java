/*
 * Replacement for the app's own server, which can't be had here. It serves the sample data set in
 * stubs/data on 127.0.0.1: GET /list_ja.plist (built from list.tsv, each serial a digest of
 * the file's content) and GET /files/<name>; the calendar is made for the months around today
 * from the weekly rule in calendar_rule.plist. Every POST (usage log, push registration) is
 * recorded and answered "OK".
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataServer {
    public static final int PORT = 8089;
    public static final String CALENDAR = "ja/calendar.plist";

    private final File dataDir;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, byte[]> replaced = new HashMap<>();
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public DataServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(new File(dataDir, "list.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] cols = line.split("\t");
            names.put(cols[0], cols[1]);
        }
    }

    /** The data set beside this source: stubs/data of the working directory. */
    public DataServer() throws IOException {
        this(new File("stubs/data"));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Gives the stored file another content, so its serial changes. */
    public void replace(String name, byte[] content) {
        replaced.put(name, content);
    }

    /** Drops an entry from the list. */
    public void drop(String code) {
        names.remove(code);
    }

    /** Paths (with query) and bodies of the POSTs received, oldest first: "path\nbody". */
    public List<String> posts() {
        return new ArrayList<>(posts);
    }

    /** The stored names fetched through /files/, oldest first. */
    public List<String> downloads() {
        return new ArrayList<>(downloads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            posts.add(exchange.getRequestURI().toString() + "\n" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/list_ja\\.plist")) {
            body = list();
        } else if (path.startsWith("/files/") && names.containsValue(decode(path.substring(7)))) {
            String name = decode(path.substring(7));
            downloads.add(name);
            body = content(name);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private byte[] list() throws IOException {
        StringBuilder sb = new StringBuilder(header()).append("<array>\n");
        for (Map.Entry<String, String> e : names.entrySet()) {
            sb.append("<dict><key>code</key><string>").append(escape(e.getKey()))
              .append("</string><key>name</key><string>").append(escape(e.getValue()))
              .append("</string><key>serial</key><string>").append(serial(content(e.getValue())))
              .append("</string></dict>\n");
        }
        return sb.append("</array>\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] content(String name) throws IOException {
        if (replaced.containsKey(name)) return replaced.get(name);
        if (name.equals(CALENDAR)) return calendar(Calendar.getInstance());
        return Files.readAllBytes(new File(dataDir, "files/" + name).toPath());
    }

    /**
     * data:calendar for the month before today's through two months after it: for each area of the
     * rule, every day whose weekday (1 = Sunday) the rule names gets that weekday's type IDs.
     */
    byte[] calendar(Calendar today) throws IOException {
        String rule = new String(Files.readAllBytes(new File(dataDir, "calendar_rule.plist").toPath()), StandardCharsets.UTF_8);
        Map<String, Map<Integer, String>> weekly = new LinkedHashMap<>();
        Matcher area = Pattern.compile("<key>areaID</key>\\s*<string>([^<]*)</string>\\s*<key>weekly</key>\\s*<dict>(.*?)</dict>", Pattern.DOTALL).matcher(rule);
        while (area.find()) {
            Map<Integer, String> days = new HashMap<>();
            Matcher day = Pattern.compile("<key>(\\d)</key>\\s*<string>([^<]*)</string>").matcher(area.group(2));
            while (day.find()) days.put(Integer.parseInt(day.group(1)), day.group(2));
            weekly.put(area.group(1), days);
        }
        StringBuilder sb = new StringBuilder(header()).append("<array>\n");
        Calendar month = (Calendar) today.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -1);
        for (int m = 0; m < 4; m++, month.add(Calendar.MONTH, 1)) {
            sb.append(String.format("<dict><key>yearMonth</key><string>%04d%02d</string><key>areaArray</key><array>\n",
                    month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
            for (Map.Entry<String, Map<Integer, String>> e : weekly.entrySet()) {
                sb.append("<dict><key>areaID</key><string>").append(e.getKey()).append("</string><key>dateDictionary</key><dict>");
                Calendar day = (Calendar) month.clone();
                while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                    String types = e.getValue().get(day.get(Calendar.DAY_OF_WEEK));
                    if (types != null) sb.append("<key>").append(day.get(Calendar.DAY_OF_MONTH)).append("</key><string>").append(types).append("</string>");
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                sb.append("</dict></dict>\n");
            }
            sb.append("</array></dict>\n");
        }
        return sb.append("</array>\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n";
    }

    private static String serial(byte[] content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", digest[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
