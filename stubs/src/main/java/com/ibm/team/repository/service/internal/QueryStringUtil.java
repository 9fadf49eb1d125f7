// Stand-in for the host: parses the query string of a URL.
package com.ibm.team.repository.service.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QueryStringUtil {

    private QueryStringUtil() {
    }

    /**
     * Each parameter name mapped to all its values in order, names and values URL-decoded
     * (UTF-8). A parameter without "=" has the value "". A null or empty query gives an empty map.
     */
    public static Map<String, List<String>> parseQueryString(String query) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (query == null)
            return result;
        for (String pair : query.split("&")) { //$NON-NLS-1$
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
