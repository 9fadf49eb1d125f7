// Stand-in for the host: the line delimiter of a text file's content.
package com.ibm.team.filesystem.common;

public enum FileLineDelimiter {
    LINE_DELIMITER_NONE(0, "none"), //$NON-NLS-1$
    LINE_DELIMITER_LF(1, "lf"), //$NON-NLS-1$
    LINE_DELIMITER_CR(2, "cr"), //$NON-NLS-1$
    LINE_DELIMITER_CRLF(3, "crlf"), //$NON-NLS-1$
    LINE_DELIMITER_PLATFORM(4, "platform"); //$NON-NLS-1$

    private final int dbValue;
    private final String query;

    FileLineDelimiter(int dbValue, String query) {
        this.dbValue = dbValue;
        this.query = query;
    }

    /** The value stored with the content properties. */
    public int dbValue() {
        return dbValue;
    }

    /** The value of the "lineDelimiter" query parameter. */
    public String toQuery() {
        return query;
    }

    /** The delimiter that the stored value names. */
    public static FileLineDelimiter getLineDelimiter(int dbValue) {
        for (FileLineDelimiter d : values())
            if (d.dbValue == dbValue)
                return d;
        throw new IllegalArgumentException("Unknown line delimiter " + dbValue); //$NON-NLS-1$
    }

    /** The delimiter that a "lineDelimiter" query value names. */
    public static FileLineDelimiter fromQuery(String value) {
        for (FileLineDelimiter d : values())
            if (d.query.equalsIgnoreCase(value))
                return d;
        throw new IllegalArgumentException("Unknown line delimiter " + value); //$NON-NLS-1$
    }

    /** The characters of this delimiter; LF for PLATFORM (stored content with it is LF), none for NONE. */
    public String delimiter() {
        switch (this) {
        case LINE_DELIMITER_LF:
        case LINE_DELIMITER_PLATFORM: return "\n"; //$NON-NLS-1$
        case LINE_DELIMITER_CR: return "\r"; //$NON-NLS-1$
        case LINE_DELIMITER_CRLF: return "\r\n"; //$NON-NLS-1$
        default: return ""; //$NON-NLS-1$
        }
    }
}
