// Stand-in for the host: helpers for migrating old file items, here the content type guessed from a file name.
package com.ibm.team.filesystem.common.internal.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MigrationUtil {

    private static final Map<String, String> TYPES_BY_EXTENSION = new HashMap<String, String>();

    static {
        String[][] table = {
            { "txt", "text/plain" }, { "text", "text/plain" }, { "log", "text/plain" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            { "java", "text/x-java" }, { "properties", "text/x-java-properties" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            { "c", "text/x-csrc" }, { "h", "text/x-chdr" }, { "cpp", "text/x-c++src" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            { "xml", "text/xml" }, { "xsd", "text/xml" }, { "html", "text/html" }, { "htm", "text/html" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
            { "css", "text/css" }, { "js", "text/javascript" }, { "csv", "text/csv" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            { "gif", "image/gif" }, { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
            { "bmp", "image/bmp" }, { "ico", "image/x-icon" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            { "zip", "application/zip" }, { "jar", "application/java-archive" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            { "class", "application/java-vm" }, { "pdf", "application/pdf" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            { "gz", "application/x-gzip" }, { "tar", "application/x-tar" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            { "exe", "application/octet-stream" }, { "dll", "application/octet-stream" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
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
