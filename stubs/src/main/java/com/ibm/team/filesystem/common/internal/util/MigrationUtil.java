// Stand-in for the host: helpers for migrating old file items, here the content type guessed from a file name.
package com.ibm.team.filesystem.common.internal.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MigrationUtil {

    private static final Map<String, String> TYPES_BY_EXTENSION = new HashMap<String, String>();

    static {
        String[][] table = {
            { "txt", "text/plain" }, { "java", "text/x-java" }, { "xml", "text/xml" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            { "html", "text/html" }, { "htm", "text/html" }, { "gif", "image/gif" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            { "png", "image/png" }, { "jpg", "image/jpeg" }, { "zip", "application/zip" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        };
        for (String[] row : table) {
            TYPES_BY_EXTENSION.put(row[0], row[1]);
        }
    }

    /**
     * The MIME type that a file's extension (case ignored) suggests. The migration asks only for
     * files whose content was stored as us-ascii text under the old default type, so a name with
     * no known extension keeps that default, "text/plain".
     */
    public static String guessContentType(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                String type = TYPES_BY_EXTENSION.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (type != null) {
                    return type;
                }
            }
        }
        return "text/plain"; //$NON-NLS-1$
    }
}
