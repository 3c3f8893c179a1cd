/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the little
 * JSON it needs (reading the objects the app posts, turning the app's JSON tracker entries into
 * the XML the server keeps, and its XML tracker week into JSON for the JSON tracker call).
 */
package replacementserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    /** Elements that are lists in the app's models, written as JSON arrays even when single. */
    private static final List<String> LISTS = Arrays.asList("FoodItemEntry", "MealEntry", "RecipeEntry",
            "ActivityEntry", "HealthCheckEntry", "TrackerDay", "LightTrackerDay");
    /** Elements that hold a list themselves (a JSON array of their children), with their children's name. */
    private static final Map<String, String> LIST_HOLDERS = new LinkedHashMap<String, String>();

    static {
        LIST_HOLDERS.put("Portions", "Portion");
        LIST_HOLDERS.put("RecipeImages", "ImageReference");
        LIST_HOLDERS.put("Instructions", "String");
        LIST_HOLDERS.put("Threads", "CommunityThread");
    }

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses JSON into maps, lists, strings, numbers (as text), booleans and null. */
    static Object parse(String text) {
        Json j = new Json(text.trim());
        // Only the first JSON value is read and any text after it is ignored, where a standard
        // JSON parser rejects trailing content; malformed input fails with an index or number
        // exception, or parses loosely, instead of giving a syntax error.
        return j.value();
    }

    /** The objects of a JSON array, each as its own text. */
    static List<String> objects(String arrayText) {
        List<String> list = new ArrayList<String>();
        int depth = 0, start = -1;
        boolean quoted = false;
        for (int k = 0; k < arrayText.length(); k++) {
            char c = arrayText.charAt(k);
            if (quoted) {
                if (c == '\\') {
                    k++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                if (depth++ == 0) {
                    start = k;
                }
            } else if (c == '}' && --depth == 0) {
                list.add(arrayText.substring(start, k + 1));
            }
        }
        return list;
    }

    /** The first string value of an object, e.g. a preference's name. */
    static String firstString(String objectText) {
        Object o = parse(objectText);
        if (o instanceof Map) {
            for (Object v : ((Map<?, ?>) o).values()) {
                if (v instanceof String) {
                    return (String) v;
                }
            }
        }
        return "";
    }

    /** An element named name holding the object's fields as child elements. */
    static String toXml(String name, Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof List && LIST_HOLDERS.containsKey(name)) {
            sb.append('<').append(name).append('>');
            for (Object item : (List<?>) value) {
                sb.append(toXml(LIST_HOLDERS.get(name), item));
            }
            return sb.append("</").append(name).append('>').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                sb.append(toXml(name, item));
            }
            return sb.toString();
        }
        sb.append('<').append(name).append('>');
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(toXml(String.valueOf(e.getKey()), e.getValue()));
            }
        } else if (value != null) {
            sb.append(Req.esc(String.valueOf(value)));
        }
        return sb.append("</").append(name).append('>').toString();
    }

    /** The content of an element as JSON: child elements become fields, text a string, no content null. */
    static String fromXml(String element) {
        int gt = element.indexOf('>');
        int nameEnd = 1;
        while (nameEnd < gt && " />\t\r\n".indexOf(element.charAt(nameEnd)) < 0) {
            nameEnd++;
        }
        boolean holder = LIST_HOLDERS.containsKey(element.substring(1, nameEnd));
        String inner = element.charAt(gt - 1) == '/' ? "" : element.substring(gt + 1, element.lastIndexOf("</"));
        if (inner.trim().isEmpty()) {
            return holder ? "[]" : "null";
        }
        if (!inner.trim().startsWith("<") || inner.trim().startsWith("<![CDATA[")) {
            return Req.jsonString(Req.unescape(Req.cdata(inner).trim()));
        }
        Map<String, List<String>> children = new LinkedHashMap<String, List<String>>();
        List<String> inOrder = new ArrayList<String>();
        int pos = 0;
        while (true) {
            int open = inner.indexOf('<', pos);
            if (open < 0) {
                break;
            }
            int end = open + 1;
            while (end < inner.length() && " />\t\r\n".indexOf(inner.charAt(end)) < 0) {
                end++;
            }
            String name = inner.substring(open + 1, end);
            String child = Req.element(inner.substring(open), name);
            if (child == null) {
                break;
            }
            if (!children.containsKey(name)) {
                children.put(name, new ArrayList<String>());
            }
            children.get(name).add(fromXml(child));
            inOrder.add(fromXml(child));
            pos = open + child.length();
        }
        if (holder) {
            return "[" + String.join(",", inOrder) + "]";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, List<String>> c : children.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(Req.jsonString(c.getKey())).append(':');
            if (!LIST_HOLDERS.containsKey(c.getKey()) && (c.getValue().size() > 1 || LISTS.contains(c.getKey()))) {
                sb.append('[').append(String.join(",", c.getValue())).append(']');
            } else {
                sb.append(c.getValue().get(0));
            }
        }
        return sb.append('}').toString();
    }

    private Object value() {
        skip();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            i++;
            skip();
            if (s.charAt(i) == '}') {
                i++;
                return map;
            }
            while (true) {
                skip();
                String key = string();
                skip();
                // The colon is stepped over without being checked, so a missing or wrong separator
                // goes unnoticed, unlike standard JSON parsing.
                i++; // ':'
                map.put(key, value());
                skip();
                if (s.charAt(i++) == '}') {
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            i++;
            skip();
            if (s.charAt(i) == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                skip();
                if (s.charAt(i++) == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            return string();
        }
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String word = s.substring(start, i);
        if (word.equals("null")) {
            return null;
        }
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        // Numbers and any other unquoted word come back as their own text, whereas a standard JSON
        // parser gives numbers as numeric values and rejects words other than true, false and
        // null.
        return word;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        i++; // opening quote
        while (s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\') {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped character is kept as itself. This covers the quote,
                    // backslash and slash that JSON allows, but it also accepts escapes that JSON
                    // forbids.
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        i++;
        return sb.toString();
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }
}
