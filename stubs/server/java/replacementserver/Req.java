/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: one
 * request as the handlers see it (path, method name, form fields, body, the signed-in user) and
 * the small text helpers they share for reading the app's XML and writing plain answers.
 */
package replacementserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {

    final HttpExchange exchange;
    final State state;
    /** Lower-case path, e.g. "/httpservices/planmanager/trackerweekservice.aspx". */
    final String path;
    /** Host the request was meant for (differs from localhost when it came in as a proxy request). */
    final String host;
    final byte[] body;
    final String text;
    /** Form fields of the body and of the query string, keys in lower case. */
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    /** Query keys given without a value, e.g. "GetFoods" in "FoodService.aspx?GetFoods". */
    final List<String> bareKeys = new ArrayList<String>();
    /** The signed-in user, or "" for a visitor. */
    final String user;

    Req(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        URI uri = exchange.getRequestURI();
        this.path = uri.getPath() == null ? "/" : uri.getPath().toLowerCase();
        String h = uri.getHost();
        if (h == null) {
            h = exchange.getRequestHeaders().getFirst("Host");
        }
        this.host = h == null ? "localhost" : h.replaceAll(":\\d+$", "").toLowerCase();
        this.body = readAll(exchange.getRequestBody());
        this.text = new String(body, StandardCharsets.UTF_8);
        if (uri.getRawQuery() != null) {
            parseForm(uri.getRawQuery());
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !(type.startsWith("text/xml") || type.startsWith("application/json") || type.startsWith("multipart/"))) {
            parseForm(text);
        }
        this.user = state.userOf(exchange.getRequestHeaders().getFirst("Cookie"),
                exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** The method name: the "method" field, else the first bare query key. */
    String method() {
        String m = field("method");
        if (m.isEmpty() && !bareKeys.isEmpty()) {
            m = bareKeys.get(0);
        }
        return m.toLowerCase();
    }

    String field(String name) {
        String v = fields.get(name.toLowerCase());
        return v == null ? "" : v;
    }

    /** All field values joined, for reading elements whatever field a template put them in. */
    String allFields() {
        StringBuilder sb = new StringBuilder();
        for (String v : fields.values()) {
            sb.append(v).append('\n');
        }
        return sb.toString();
    }

    String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    String base() {
        return "http://localhost:" + state.port;
    }

    // ---- answers

    void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8", xml);
    }

    void json(String json) throws IOException {
        send(200, "application/json; charset=utf-8", json);
    }

    void html(String html) throws IOException {
        send(200, "text/html; charset=utf-8", html);
    }

    void send(int status, String type, String content) throws IOException {
        send(status, type, content.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // no kept-alive connections: a fresh server takes the same port for the next run, and a
        // client reusing a connection to the one before would get no answer
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    void cookie(String nameValue) {
        exchange.getResponseHeaders().add("Set-Cookie", nameValue + "; path=/");
    }

    // ---- form bodies

    /**
     * The app writes its form bodies by hand and escapes only some characters, so a field ends
     * only at an '&' that starts another "name=".
     */
    private void parseForm(String s) {
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || (s.charAt(i) == '&' && startsField(s, i + 1))) {
                String part = s.substring(start, i);
                int eq = part.indexOf('=');
                if (eq > 0) {
                    fields.put(decode(part.substring(0, eq)).toLowerCase(), decode(part.substring(eq + 1)));
                } else if (!part.isEmpty()) {
                    bareKeys.add(decode(part));
                }
                start = i + 1;
            }
        }
    }

    private static boolean startsField(String s, int i) {
        int j = i;
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '-' || s.charAt(j) == '.')) {
            j++;
        }
        return j > i && (j == s.length() || s.charAt(j) == '=' || s.charAt(j) == '&');
    }

    /** Percent-decodes leniently: a '%' not followed by two hex digits stays as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- reading the app's XML

    /** Inner text of the first element of that name (prefix included, e.g. "b:City"), or null. */
    static String tag(String xml, String name) {
        int[] r = find(xml, name, 0);
        return r == null ? null : xml.substring(r[1], r[2]);
    }

    /** Like tag, but "" when absent, CDATA unwrapped and trimmed. */
    static String val(String xml, String name) {
        String v = xml == null ? null : tag(xml, name);
        return v == null ? "" : cdata(v).trim();
    }

    /** The first of the names that is present, as val gives it; the names are matched ignoring case. */
    static String any(String xml, String... names) {
        for (String n : names) {
            String v = tagIgnoreCase(xml, n);
            if (v != null) {
                return cdata(v).trim();
            }
        }
        return "";
    }

    private static String tagIgnoreCase(String xml, String name) {
        String lower = xml.toLowerCase();
        int[] r = find(lower, name.toLowerCase(), 0);
        return r == null ? null : xml.substring(r[1], r[2]);
    }

    /** The whole elements of that name (outer XML), in order, nested ones inside them left in place. */
    static List<String> all(String xml, String name) {
        List<String> list = new ArrayList<String>();
        int from = 0;
        int[] r;
        while (xml != null && (r = find(xml, name, from)) != null) {
            list.add(xml.substring(r[0], r[3]));
            from = r[3];
        }
        return list;
    }

    /** The first whole element of that name, or null. */
    static String element(String xml, String name) {
        int[] r = xml == null ? null : find(xml, name, 0);
        return r == null ? null : xml.substring(r[0], r[3]);
    }

    /**
     * Finds an element: {start of open tag, start of content, end of content, end of close tag}.
     * Same-named elements nested inside are skipped over.
     */
    private static int[] find(String xml, String name, int from) {
        int open = from;
        while (true) {
            open = xml.indexOf("<" + name, open);
            if (open < 0) {
                return null;
            }
            int after = open + 1 + name.length();
            if (after < xml.length() && (xml.charAt(after) == '>' || xml.charAt(after) == ' ' || xml.charAt(after) == '/'
                    || xml.charAt(after) == '\t' || xml.charAt(after) == '\r' || xml.charAt(after) == '\n')) {
                break;
            }
            open = after;
        }
        int gt = xml.indexOf('>', open);
        if (gt < 0) {
            return null;
        }
        if (xml.charAt(gt - 1) == '/') {
            return new int[] {open, gt + 1, gt + 1, gt + 1};
        }
        int depth = 1;
        int pos = gt + 1;
        while (depth > 0) {
            int nextClose = xml.indexOf("</" + name + ">", pos);
            if (nextClose < 0) {
                return null;
            }
            int nextOpen = xml.indexOf("<" + name, pos);
            while (nextOpen >= 0 && nextOpen < nextClose) {
                int a = nextOpen + 1 + name.length();
                char c = xml.charAt(a);
                if (c == '>' || c == ' ') {
                    int g = xml.indexOf('>', nextOpen);
                    if (xml.charAt(g - 1) != '/') {
                        depth++;
                    }
                }
                nextOpen = xml.indexOf("<" + name, a);
            }
            depth--;
            if (depth == 0) {
                return new int[] {open, gt + 1, nextClose, nextClose + name.length() + 3};
            }
            pos = nextClose + name.length() + 3;
        }
        return null;
    }

    static String cdata(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            int a = s.indexOf("<![CDATA[", i);
            if (a < 0) {
                sb.append(s.substring(i));
                break;
            }
            sb.append(s, i, a);
            int b = s.indexOf("]]>", a);
            if (b < 0) {
                sb.append(s.substring(a + 9));
                break;
            }
            sb.append(s, a + 9, b);
            i = b + 3;
        }
        return sb.toString();
    }

    /** Removes every element of that name. */
    static String without(String xml, String name) {
        String e;
        while ((e = element(xml, name)) != null) {
            xml = xml.replace(e, "");
        }
        return xml;
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---- writing

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    /** A points value the way the app sends and reads it: {@code <Name><Value>n</Value></Name>}. */
    static String points(String name, int value) {
        return "<" + name + "><Value>" + value + "</Value></" + name + ">";
    }

    static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static int toInt(String s, int fallback) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static long toLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static double toDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
