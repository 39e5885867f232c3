// Part of the web-service stand-in (see WebServer): the answer to one SOAP call, written the way
// an .asmx service writes out parameters.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Becomes {@code <XResponse xmlns="..."><XResult>code</XResult><out>value</out>...</XResponse>}.
 * Declare every out element the client reads, on failure too (with "" or an empty JSON/XML text);
 * values are plain text, never typed or nil.
 */
public final class Reply {

    private String code = "0";
    private final Map<String, String> outs = new LinkedHashMap<>();
    /** HTTP response headers (name, value), e.g. Set-Cookie; sent in this order. */
    final List<String[]> headers = new ArrayList<>();

    public Reply code(String code) {
        this.code = code;
        return this;
    }

    /** Sets an out element (kept in the order first set); null is written as "". */
    public Reply out(String name, Object value) {
        outs.put(name, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** Adds an HTTP response header to the reply, e.g. header("Set-Cookie", "a=b; path=/"). */
    public Reply header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    String toXml(String method, String namespace) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(method).append("Response xmlns=\"").append(escape(namespace)).append("\">");
        element(sb, method + "Result", code);
        for (Map.Entry<String, String> e : outs.entrySet()) {
            element(sb, e.getKey(), e.getValue());
        }
        return sb.append("</").append(method).append("Response>").toString();
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }

    /**
     * An XML document as text, e.g. rows("NewDataSet", "Table0", rows) gives
     * {@code <NewDataSet><Table0><Age>40</Age>...</Table0></NewDataSet>}; no rows give the root only.
     */
    public static String rows(String root, String row, List<? extends Map<String, ?>> rows) {
        StringBuilder sb = new StringBuilder("<").append(root).append('>');
        for (Map<String, ?> r : rows) {
            sb.append('<').append(row).append('>');
            for (Map.Entry<String, ?> e : r.entrySet()) {
                element(sb, e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
            sb.append("</").append(row).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
