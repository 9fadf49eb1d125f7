// Stand-in for the host: the properties stored with a file's content (encoding, line delimiter and count).
package com.ibm.team.filesystem.common.internal.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public class FileContentProperties {

    /** The character encoding of text content; null or empty for binary content. */
    public String encoding;

    public FileLineDelimiter lineDelimiter;

    private long lineDelimiterCount;

    public FileContentProperties(FileContent content) {
        this(content.getCharacterEncoding(), content.getLineDelimiter());
        this.lineDelimiterCount = content.getLineDelimiterCount();
    }

    public FileContentProperties(String encoding, FileLineDelimiter lineDelimiter) {
        this.encoding = encoding;
        this.lineDelimiter = lineDelimiter;
    }

    public long getLineDelimiterCount() {
        return lineDelimiterCount;
    }

    public void setLineDelimiterCount(long lineDelimiterCount) {
        this.lineDelimiterCount = lineDelimiterCount;
    }

    /**
     * Content may be stored with these properties when a delimiter is given, text content (any
     * delimiter but NONE) names a non-blank encoding, a given encoding is one this JVM supports, the
     * count is not negative, and content without delimiters counts none. PLATFORM is accepted: it is
     * stored as LF.
     */
    public void validateForStore() throws TeamRepositoryException {
        if (lineDelimiter == null) {
            throw new TeamRepositoryException("A line delimiter must be given"); //$NON-NLS-1$
        }
        boolean hasEncoding = encoding != null && encoding.trim().length() != 0;
        if (lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE && !hasEncoding) {
            throw new TeamRepositoryException("Character encoding must be supplied if line delimiters are present"); //$NON-NLS-1$
        }
        if (hasEncoding) {
            boolean supported;
            try {
                supported = Charset.isSupported(encoding);
            } catch (IllegalCharsetNameException e) {
                supported = false;
            }
            if (!supported) {
                throw new TeamRepositoryException("Unsupported character encoding: " + encoding); //$NON-NLS-1$
            }
        }
        if (lineDelimiterCount < 0) {
            throw new TeamRepositoryException("Line delimiter count must be non-negative"); //$NON-NLS-1$
        }
        if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE && lineDelimiterCount != 0) {
            throw new TeamRepositoryException("Line delimiter count should be zero if there are no line delimiters"); //$NON-NLS-1$
        }
    }
}
