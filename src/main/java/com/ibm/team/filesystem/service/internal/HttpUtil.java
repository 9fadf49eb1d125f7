/*
 * Parses HTTP header values made of comma-separated elements, each a name optionally followed by
 * semicolon-separated key=value parameters. A parameter value is either a plain token or a
 * double-quoted string with backslash escapes. Every value of the named header on a request is
 * parsed in turn into one list of ParsedHeader objects. The private helpers share one CharBuffer
 * that wraps the header's characters: each reads from the current position and advances it, and
 * substrings are cut from the original string by converting array indexes back to string offsets.
 * Malformed input throws IllegalArgumentException carrying the whole header value.
 */
package com.ibm.team.filesystem.service.internal;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {
    /**
     * One comma-separated element: its name and its parameters in header order. params starts
     * empty and is filled afterwards by parseParameters.
     */
    public static class ParsedHeader {
        public final String name;
        public final List<Parameter> params;
        
        public ParsedHeader(String name) {
            this.name = name;
            params = new ArrayList<Parameter>();
        }
    }
    
    /**
     * One key=value pair. A quoted value is stored without its quotes and with its escapes
     * resolved.
     */
    public static class Parameter {
        public final String key;
        public final String value;
        
        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Each occurrence of the header is parsed in request order and appended to the same list, so a
     * header sent twice yields the elements of both. A header that is absent gives an empty list.
     */
    public static List<ParsedHeader> parseHeader(HttpServletRequest r, String headerName) {
        ArrayList<ParsedHeader> h = new ArrayList<ParsedHeader>();
        Enumeration<String> values = r.getHeaders(headerName);
        while (values.hasMoreElements()) {
            parseHeader(values.nextElement(), h);
        }
        return h;
    }
    
    /**
     * For gzip;q=0.5, deflate the trace is: token gzip, then ';' leads into the parameters, which
     * read q=0.5 and stop at the comma; the comma is consumed, and deflate runs to the end and
     * ends the loop.
     */
    private static void parseHeader(String h, List<ParsedHeader> destination) {
        CharBuffer buf = CharBuffer.wrap(h.toCharArray());
        elements: while (buf.hasRemaining()) {
            String val = readToken(h, buf);
            // An empty token is accepted only at the end or directly before a comma. So a,,b and a
            // trailing comma pass, but a value that starts with ';' throws.
            if (val.length() == 0) {
                if (!buf.hasRemaining() || (buf.charAt(0) == ',')) {
                    if (buf.hasRemaining()) {
                        // skip the empty list element's comma
                        buf.get();
                    }
                    continue elements;
                }
                throw new IllegalArgumentException(h);
            } else {
                ParsedHeader header = new ParsedHeader(val);
                destination.add(header);
                if (!buf.hasRemaining()) {
                    break elements;
                }
                // After a name, only ',' or ';' can be next, because readToken stops only at those
                // or at the end.
                char c = buf.get();
                switch(c) {
                case ',':
                    break;
                case ';':
                    parseParameters(h, buf, header.params);
                    if (!buf.hasRemaining()) {
                        break elements;
                    }
                    // After its parameters an element must either end or be followed by a comma.
                    // Any other character, such as the x in a;b="c"x, falls through to the default
                    // case and throws.
                    if (buf.get() == ',') {
                        break;
                    }
                default:
                    throw new IllegalArgumentException(h);
                }
            }
        }
    }
    
    /**
     * Reads key=value pairs until something other than ';' follows a value, and leaves that
     * character unread for the caller. An empty key or a missing '=' throws, so a; with nothing
     * after the semicolon is rejected.
     */
    private static void parseParameters(String origStr, CharBuffer buf, List<Parameter> params) {
        String key;
        param: while (true) {
            key = readKey(origStr, buf);
            if (key.length() == 0 || !buf.hasRemaining() || (buf.get() != '=')) {
                throw new IllegalArgumentException(origStr);
            }
            String value = readValue(origStr, buf);
            params.add(new Parameter(key, value));
            skipWS(buf);
            if (!buf.hasRemaining()) {
                break param;
            }
            // charAt(0) is relative to the current position, so this only peeks and does not
            // consume.
            char c = buf.charAt(0);
            switch(c) {
            case ';':
                buf.get();
                break;
            default:
                break param;
            }
        }
    }
    
    /**
     * A value that starts with a quote is read as a quoted string. Otherwise it is read as a
     * token, which must not be empty, so b= followed by a comma or by the end throws.
     */
    private static String readValue(String origStr, CharBuffer buf) {
        skipWS(buf);
        if (!buf.hasRemaining()) {
            throw new IllegalArgumentException(origStr);
        }
        String result;
        char c = buf.charAt(0);
        if (c == '"') {
            result = readQuotedValue(origStr, buf);
        } else {
            result = readToken(origStr, buf);
            if (result.length() == 0) {
                throw new IllegalArgumentException(origStr);
            }
        }
        return result;
    }
    
    private static String readQuotedValue(String origStr, CharBuffer buf) {
        if (!buf.hasRemaining() || (buf.get() != '"')) {
            throw new IllegalArgumentException(origStr);
        }
        // we separate this into two code paths depending on whether the quoted string contains escape characters
        // or not to allow this to not have to allocate an extra string buffer when the string doesn't contain
        // escape characters
        int start = buf.position()+buf.arrayOffset();
        int max = buf.arrayOffset()+buf.limit();
        char [] chars = buf.array();
        int i;
        // This scan either returns straight away at the first closing quote or stops at the first
        // backslash and leaves i pointing at it.
        scanloop: for (i = start; i<max; i++) {
            switch(chars[i]) {
            case '\\':
                break scanloop;
            case '"':
                buf.position(i+1-buf.arrayOffset());
                return origStr.substring(start-buf.arrayOffset(), i-buf.arrayOffset());
            }
        }
        // Copies the prefix that the scan already passed. i still points at the first backslash,
        // which the loop below treats as an escape.
        StringBuilder builder = new StringBuilder();
        builder.append(chars, start, i-start);
        boolean escaped=false;
        for (; i < max; i++) {
            char c = chars[i];
            switch (c) {
            case '\\':
                if (escaped) {
                    // an escaped backslash stands for itself
                    builder.append(c);
                    escaped = false;
                } else {
                    escaped = true;
                }
                break;
            case '"':
                if (!escaped) {
                    buf.position(i+1-buf.arrayOffset());
                    return builder.toString();
                }
            // An escaped quote falls through to here and is kept. A backslash in front of any
            // other character is dropped and that character kept, so \a reads as a.
            default:
                builder.append(c);
                escaped=false;
            }
        }
        // Running out of characters without an unescaped closing quote throws.
        throw new IllegalArgumentException(origStr);
    }
    
    /**
     * Works like readToken but also stops at '=', so the key never contains it. Only
     * non-whitespace characters move end, so inner whitespace is kept and trailing whitespace
     * trimmed: for " q = 1" the key is q and the buffer is left on the '='.
     */
    private static String readKey(String origStr, CharBuffer buf) {
        skipWS(buf);
        int start = buf.position()+buf.arrayOffset();
        int max = buf.arrayOffset()+buf.limit();
        int end = start;
        int i;
        char [] chars = buf.array();
        for (i=start; i < max; i++) {
            switch(chars[i]) {
            case ',':
            case ';':
            case '=':
                buf.position(i-buf.arrayOffset());
                return origStr.substring(start-buf.arrayOffset(), end-buf.arrayOffset());
            case ' ':
            case '\r':
            case '\n':
            case '\t':
                // whitespace ignored
                break;
            default:
                end = i+1;
            }
        }
        buf.position(i-buf.arrayOffset());
        return origStr.substring(start-buf.arrayOffset(), end-buf.arrayOffset());
    }
    
    /**
     * Reads from the current position up to the next ',' or ';' or the end, and leaves the buffer
     * on that delimiter. Subtracting arrayOffset turns array indexes into offsets in origStr;
     * these line up because the buffer wraps origStr's own characters.
     */
    private static String readToken(String origStr, CharBuffer buf) {
        skipWS(buf);
        int start = buf.position()+buf.arrayOffset();
        int max = buf.arrayOffset()+buf.limit();
        int end = start;
        int i;
        char [] chars = buf.array();
        for (i=start; i < max; i++) {
            switch(chars[i]) {
            case ',':
            case ';':
                buf.position(i-buf.arrayOffset());
                return origStr.substring(start-buf.arrayOffset(), end-buf.arrayOffset());
            case ' ':
            case '\r':
            case '\n':
            case '\t':
                // whitespace ignored
                break;
            default:
                end = i+1;
            }
        }
        buf.position(i-buf.arrayOffset());
        return origStr.substring(start-buf.arrayOffset(), end-buf.arrayOffset());
    }
    
    /**
     * Advances the position past spaces, CR, LF and tab only, so no other whitespace is skipped.
     * The position is written back even when nothing was skipped.
     */
    private static void skipWS(CharBuffer buf) {
        int start = buf.position()+buf.arrayOffset();
        int max = buf.arrayOffset()+buf.limit();
        char [] chars = buf.array();
        int i;
        ws: for (i=start; i < max; i++) {
            switch(chars[i]) {
            case ' ':
            case '\r':
            case '\n':
            case '\t':
                break;
            default:
                break ws;
            }
        }
        buf.position(i-buf.arrayOffset());
    }
}
