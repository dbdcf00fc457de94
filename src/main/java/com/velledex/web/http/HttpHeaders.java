/*
 * Keeps an HTTP message's header fields in a LinkedHashMap keyed by lower-case name, each entry
 * holding the name as first written and its values in arrival order. Text enters through the
 * parsing constructors, addHeadersIncremental or addHeader, and each line goes through addLine
 * into addValue. The getters, setValue and the removal methods then work on that same map.
 * addHeadersIncremental keeps a partial line and the last header name in transient fields between
 * calls, so a block may arrive in pieces. toString, getHeadersMap and clone walk the map in
 * insertion order.
 */
package com.velledex.web.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header fields of an HTTP message, in the order they were added. Names are matched
 * without regard to case; each header line gives one value. toString() gives the header block
 * ("Name: value\r\n" per value) without the blank line that ends it.
 */
public class HttpHeaders implements Serializable, Cloneable {
    private static final long serialVersionUID = 4469151532373385417L;
    /** Charset of header text: single byte, so any byte survives a round trip. */
    public static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    /** The header types, each toString() giving the name used on the wire. */
    public enum HttpHeaderType {
        ACCEPT("Accept"), ACCEPT_CHARSET("Accept-Charset"), ACCEPT_ENCODING("Accept-Encoding"),
        ACCEPT_RANGES("Accept-Ranges"), AUTHORIZATION("Authorization"), CACHE_CONTROL("Cache-Control"),
        CONNECTION("Connection"), CONTENT_DISPOSITION("Content-Disposition"),
        CONTENT_ENCODING("Content-Encoding"), CONTENT_LENGTH("Content-Length"),
        CONTENT_LOCATION("Content-Location"), CONTENT_TYPE("Content-Type"), COOKIE("Cookie"),
        DATE("Date"), DNT("DNT"), ETAG("ETag"), EXPIRES("Expires"), HOST("Host"),
        IF_MODIFIED_SINCE("If-Modified-Since"), IF_NONE_MATCH("If-None-Match"), KEEP_ALIVE("Keep-Alive"),
        LAST_MODIFIED("Last-Modified"), LOCATION("Location"), PROXY_AUTHENTICATE("Proxy-Authenticate"),
        PROXY_AUTHORIZATION("Proxy-Authorization"), PROXY_CONNECTION("Proxy-Connection"),
        REFERER("Referer"), SET_COOKIE("Set-Cookie"), TE("TE"), TRAILERS("Trailers"),
        TRANSFER_ENCODING("Transfer-Encoding"), TRANSLATE("Translate"), UPGRADE("Upgrade"),
        USER_AGENT("User-Agent"), VARY("Vary"), WWW_AUTHENTICATE("WWW-Authenticate"),
        X_CONTENT_TYPE_OPTIONS("X-Content-Type-Options"), X_OFFICE_VERSION("X-Office-Version"),
        CHROME_PROXY("Chrome-Proxy"), ORIGINAL_CONTENT_LENGTH("X-Original-Content-Length"),
        MOBO_CLIENT_VERSION("X-Mobo-Client-Version"),
        MOBO_FSE_GETDOCUMENT_LOOKUP_KEY("X-Mobo-FSE-GetDocument-Lookup-Key"),
        MOBO_FSE_GETDOCUMENT_URL("X-Mobo-FSE-GetDocument-Url"), MOBO_HASHCODE("X-Mobo-Hashcode"),
        MOBO_IS_SSL("X-Mobo-Is-SSL"), MOBO_MAXAGE("X-Mobo-MaxAge"), MOBO_NO_STORE("X-Mobo-No-Store"),
        MOBO_PROXY_AUTHORIZATION("X-Mobo-Proxy-Authorization"), MOBO_PROXY_TYPE("X-Mobo-Proxy-Type"),
        MOBO_PROXY_VALIDATE("X-Mobo-Proxy-Validate"), MOBO_REQUEST_METHOD("X-Mobo-Request-Method"),
        MOBO_REQUEST_URL("X-Mobo-Request-Url"),
        MOBO_RESPONSE_BODY_LAST_MODIFIED("X-Mobo-Response-Body-Last-Modified");

        private final String _name;

        HttpHeaderType(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /** One header name, as first written, with its values. */
    private static class Field implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Spelling from the first addValue for this key, which later values in other case keep:
         * adding "content-type" after "Content-Type" still prints Content-Type.
         */
        final String name;
        /**
         * One entry per header line, handed out live by getValues, so a caller's changes show in
         * every later read.
         */
        final List<String> values = new ArrayList<String>();

        Field(String name) {
            this.name = name;
        }
    }

    /** Fields by lower-case name. */
    private LinkedHashMap<String, Field> _fields = new LinkedHashMap<String, Field>();
    /** Partial line and last field name between calls of addHeadersIncremental. */
    private transient ByteArrayOutputStream lineBuffer;
    /**
     * Transient, so after deserialization it is null and an indented first line cannot join an
     * earlier value.
     */
    private transient String lastName;

    public HttpHeaders() {
    }

    /**
     * Parses a header block; lines end with "\r\n" (or "\n"), parsing stops at the blank line.
     * @throws ParseException if a line is no "Name: value" line.
     */
    public HttpHeaders(String headerBlock) throws ParseException {
        this(headerBlock, DEFAULT_CHARSET);
    }

    /** Parses a header block already decoded; the charset is the one it was decoded with. */
    public HttpHeaders(String headerBlock, Charset charset) throws ParseException {
        // Parsing stops at the first empty line, so any body text after the header block is
        // ignored; an empty string yields no headers.
        for (String line : headerBlock.split("\r?\n", -1)) {
            if (line.isEmpty())
                break;
            addLine(line);
        }
    }

    /**
     * Reads the header block from the stream up to and including the blank line, no further.
     * @throws ParseException if a line can't be parsed or the stream fails or ends first.
     */
    public HttpHeaders(InputStream in, Charset charset) throws ParseException {
        try {
            // False means read() hit end of stream before the blank line, which this constructor
            // treats as an error rather than a partial result.
            if (!addHeadersIncremental(in, charset))
                throw new ParseException("Headers end before the blank line", 0);
        } catch (IOException e) {
            // The IOException is folded into a ParseException at offset 0, its text kept only in
            // the message.
            throw new ParseException("Reading headers failed: " + e, 0);
        }
    }

    /**
     * Reads header lines as far as the stream gives bytes, keeping a partial line for the next call.
     * @return true once the blank line ending the headers has been read.
     */
    public boolean addHeadersIncremental(InputStream in, Charset charset) throws IOException, ParseException {
        // Created lazily, so an instance whose transient buffer came back null from
        // deserialization can still read.
        if (lineBuffer == null)
            lineBuffer = new ByteArrayOutputStream();
        int ch;
        // Reads one byte at a time so it never consumes past the blank line's \n; body bytes stay
        // in the stream for the caller.
        while ((ch = in.read()) != -1) {
            if (ch != '\n') {
                lineBuffer.write(ch);
                continue;
            }
            // Each complete line is decoded on its own; a line split across calls is joined in the
            // buffer first, e.g. "Ho" then "st: x\r\n" gives "Host: x".
            String line = new String(lineBuffer.toByteArray(), charset);
            lineBuffer.reset();
            // Dropping one \r before \n lets CRLF and bare LF endings both work; a line of just
            // "\r" counts as the blank line.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (line.isEmpty())
                return true;
            addLine(line);
        }
        // End of stream with no blank line yet: the partial line stays buffered for the next call.
        return false;
    }

    /** Adds one "Name: value" line (a trailing CRLF is allowed). */
    public void addHeader(String line) throws ParseException {
        // Strips only the trailing CR/LF run, so "Host: x\r\n" becomes "Host: x"; line breaks
        // inside are kept.
        addLine(line.replaceAll("[\r\n]+$", ""));
    }

    private void addLine(String line) throws ParseException {
        // An indented line continues the previous header: its trimmed text joins the last value
        // with one space, e.g. "X: a" then " b" gives "a b".
        if ((line.startsWith(" ") || line.startsWith("\t")) && lastName != null) {
            List<String> values = getValues(lastName);
            // With no earlier value to extend, the indented line falls through and must parse as a
            // Name: value line itself.
            if (values != null && !values.isEmpty()) {
                values.set(values.size() - 1, values.get(values.size() - 1) + " " + line.trim());
                return;
            }
        }
        int colon = line.indexOf(':');
        // Rejects a line with no colon (-1) or an empty name (colon at 0). Only the first colon
        // splits, so "Host: a.example:80" keeps ":80" in the value.
        if (colon <= 0)
            throw new ParseException("Invalid header line: " + line, 0);
        // Remembered, trimmed, for the next continuation line.
        lastName = line.substring(0, colon).trim();
        addValue(lastName, line.substring(colon + 1).trim());
    }

    public String getValue(HttpHeaderType type) {
        return getValue(type.toString());
    }

    /** @return the first value of the header, or null if there is none. */
    public String getValue(String name) {
        List<String> values = getValues(name);
        // An absent header and one whose list was emptied through getValues both give null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public List<String> getValues(HttpHeaderType type) {
        return getValues(type.toString());
    }

    /** @return the live list of the header's values (one a line), or null if the header is absent. */
    public List<String> getValues(String name) {
        // Lower-casing the name matches how addValue builds its keys.
        Field f = _fields.get(name.toLowerCase());
        return f == null ? null : f.values;
    }

    /** @return all values of the header joined by ", ", or null if it is absent. */
    public String getHeaderLine(HttpHeaderType type) {
        return getHeaderLine(type.toString());
    }

    private String getHeaderLine(String name) {
        List<String> values = getValues(name);
        if (values == null || values.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        // Joins in line order with ", " between, e.g. values a and b give "a, b".
        for (String v : values)
            sb.append(sb.length() == 0 ? "" : ", ").append(v);
        return sb.toString();
    }

    /**
     * Gets the values of a parameter within the header's values, such as "charset" of Content-Type.
     * @return the values found (unquoted), an empty list if none.
     */
    public List<String> getSubValues(HttpHeaderType type, String param) {
        List<String> result = new ArrayList<String>();
        List<String> values = getValues(type);
        if (values != null) {
            for (String v : values) {
                // Each value is cut at every ; or , and each piece at its first =, so "text/html;
                // charset=\"utf-8\"" gives utf-8 for charset. Pieces without = are skipped, and
                // param matches without regard to case.
                for (String part : v.split("[;,]")) {
                    String[] kv = part.split("=", 2);
                    if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(param))
                        result.add(kv[1].trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return result;
    }

    public void setValue(HttpHeaderType type, String value) {
        setValue(type.toString(), value);
    }

    /** Replaces all values of the header with the one given. */
    public void setValue(String name, String value) {
        // remove then addValue makes a new Field in this spelling, placed last in the output
        // order.
        remove(name);
        addValue(name, value);
    }

    public void addValue(HttpHeaderType type, String value) {
        addValue(type.toString(), value);
    }

    /** Adds a value to the header (a further line of it). */
    public void addValue(String name, String value) {
        String key = name.toLowerCase();
        Field f = _fields.get(key);
        // Only an unseen key gets a Field and a place in the order; an existing key keeps its
        // position.
        if (f == null) {
            f = new Field(name);
            _fields.put(key, f);
        }
        f.values.add(value);
    }

    public void remove(HttpHeaderType type) {
        remove(type.toString());
    }

    /** Removes the header, its name matched without regard to case. */
    public void remove(String name) {
        remove(name, false);
    }

    /** Removes the header; with caseSensitive, only when its name is written exactly so. */
    public void remove(String name, boolean caseSensitive) {
        Field f = _fields.get(name.toLowerCase());
        // With caseSensitive, a stored "Content-Type" survives remove("content-type", true).
        if (f != null && (!caseSensitive || f.name.equals(name)))
            _fields.remove(name.toLowerCase());
    }

    /** Removes every header whose name starts with the prefix (case-insensitive unless caseSensitive). */
    public void removeStartsWith(String prefix, boolean caseSensitive) {
        // Removing through the values view's iterator deletes the map entry without a
        // ConcurrentModificationException.
        for (Iterator<Field> it = _fields.values().iterator(); it.hasNext();) {
            String name = it.next().name;
            if (caseSensitive ? name.startsWith(prefix) : name.toLowerCase().startsWith(prefix.toLowerCase()))
                it.remove();
        }
    }

    /** @return header names mapped to their joined values, in order. */
    public Map getHeadersMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Field f : _fields.values()) {
            // Fields whose live list was emptied are left out rather than mapped to null.
            if (!f.values.isEmpty())
                map.put(f.name, getHeaderLine(f.name));
        }
        return map;
    }

    @Override
    public HttpHeaders clone() {
        // Values are re-added one by one, so the copy's lists are independent; the partial-line
        // state is not carried over.
        HttpHeaders copy = new HttpHeaders();
        for (Field f : _fields.values()) {
            for (String v : f.values)
                copy.addValue(f.name, v);
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field f : _fields.values()) {
            for (String v : f.values)
                sb.append(f.name).append(": ").append(v).append("\r\n");
        }
        return sb.toString();
    }
}
