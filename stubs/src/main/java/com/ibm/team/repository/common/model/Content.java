// Stand-in for the host: the content helper of the old (pre-SCM) model, as met during migration.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

/** The description of one stored content of an old-model item; the host fills it through the setters. */
public class Content {

    /** The old model's line delimiter; columnValue() is the value stored in its database column. */
    public enum LineDelimiter {
        NONE(0), LF(1), CR(2), CRLF(3);

        private final int columnValue;

        LineDelimiter(int columnValue) {
            this.columnValue = columnValue;
        }

        public int columnValue() {
            return columnValue;
        }
    }

    private String contentType;
    private String characterEncoding;
    private LineDelimiter lineDelimiter = LineDelimiter.NONE;
    private long lineDelimiterCount;
    private long rawLength;
    private UUID deltaPredecessor;
    private UUID contentId;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public LineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(LineDelimiter lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    public long getLineDelimiterCount() {
        return lineDelimiterCount;
    }

    public void setLineDelimiterCount(long lineDelimiterCount) {
        this.lineDelimiterCount = lineDelimiterCount;
    }

    /** The size of the content in bytes. */
    public long getRawLength() {
        return rawLength;
    }

    public void setRawLength(long rawLength) {
        this.rawLength = rawLength;
    }

    /** The id of the content this one was stored as a delta of, or null. */
    public UUID getDeltaPredecessor() {
        return deltaPredecessor;
    }

    public void setDeltaPredecessor(UUID deltaPredecessor) {
        this.deltaPredecessor = deltaPredecessor;
    }

    /** The id under which the content's bytes are found (see IContentLocator). */
    public UUID getContentId() {
        return contentId;
    }

    public void setContentId(UUID contentId) {
        this.contentId = contentId;
    }
}
