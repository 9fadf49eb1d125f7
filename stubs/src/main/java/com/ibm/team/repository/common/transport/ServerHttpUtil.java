// Stand-in for the host: HTTP helpers for the server side of the repository's transport.
package com.ibm.team.repository.common.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServerHttpUtil {

    private ServerHttpUtil() {
    }

    /**
     * Answers the request with the error: status 400 for a BadRequestException, 500 for anything
     * else, and the exception's message (its class name when it has none) as a plain-text body.
     * Once the response is committed, the status can no longer change and nothing is written.
     */
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL,
            Throwable error) throws IOException {
        writeError(response, error instanceof BadRequestException ? HttpServletResponse.SC_BAD_REQUEST
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
    }

    /** Answers the status with the error's message (or its class name) as a plain-text body, unless the response is committed. */
    public static void writeError(HttpServletResponse response, int status, Throwable error) throws IOException {
        if (response.isCommitted())
            return;
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        response.reset();
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
        response.setContentLength(body.length);
        OutputStream out = response.getOutputStream();
        out.write(body);
        out.flush();
    }

    /**
     * Splits an If-Match or If-None-Match value into its entity tags, each kept as written: with
     * its quotes and any weak prefix (W/"x"). Throws IllegalArgumentException when the value is
     * not a comma-separated list of entity tags, or when the number of tags is not in [min, max].
     */
    public static List<String> splitHashRuleHeader(String header, int min, int max) {
        List<String> tags = new ArrayList<>();
        int i = 0;
        int n = header.length();
        while (true) {
            while (i < n && (isSpace(header.charAt(i)) || header.charAt(i) == ','))
                i++;
            if (i == n)
                break;
            int start = i;
            if (header.startsWith("W/", i)) //$NON-NLS-1$
                i += 2;
            if (i == n || header.charAt(i) != '"')
                throw new IllegalArgumentException("Malformed entity tag list: " + header); //$NON-NLS-1$
            int close = header.indexOf('"', i + 1);
            if (close < 0)
                throw new IllegalArgumentException("Malformed entity tag list: " + header); //$NON-NLS-1$
            i = close + 1;
            tags.add(header.substring(start, i));
            while (i < n && isSpace(header.charAt(i)))
                i++;
            if (i < n && header.charAt(i) != ',')
                throw new IllegalArgumentException("Malformed entity tag list: " + header); //$NON-NLS-1$
        }
        if (tags.size() < min || tags.size() > max)
            throw new IllegalArgumentException("Expected " + min + " to " + max + " entity tags, got " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + tags.size() + ": " + header); //$NON-NLS-1$
        return tags;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t';
    }
}
