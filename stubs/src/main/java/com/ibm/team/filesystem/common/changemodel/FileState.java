// Stand-in for the host: one side of a file change: a file state, a folder state, or no state (deleted).
package com.ibm.team.filesystem.common.changemodel;

import java.util.Date;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.StateId;

public final class FileState {

    private enum Kind { FILE, FOLDER, DELETED }

    private static final FileState DELETED = new FileState(Kind.DELETED, null, null, null, false, null, null, false, null,
            false, null);

    private final Kind kind;
    /** Null for a deleted state that was given no path. */
    private final VersionablePath path;
    private final Date timestamp;
    private final IFileContentProvider contentProvider;
    private final boolean executable;
    private final String mimeType;
    private final FileLineDelimiter lineDelimiter;
    private final boolean mixedLineDelimiters;
    private final String encoding;
    private final boolean appearsBinary;
    private final StateId<? extends IVersionable> stateId;

    private FileState(Kind kind, VersionablePath path, Date timestamp, IFileContentProvider contentProvider,
            boolean executable, String mimeType, FileLineDelimiter lineDelimiter, boolean mixedLineDelimiters,
            String encoding, boolean appearsBinary, StateId<? extends IVersionable> stateId) {
        this.kind = kind;
        this.path = path;
        this.timestamp = timestamp;
        this.contentProvider = contentProvider;
        this.executable = executable;
        this.mimeType = mimeType;
        this.lineDelimiter = lineDelimiter;
        this.mixedLineDelimiters = mixedLineDelimiters;
        this.encoding = encoding;
        this.appearsBinary = appearsBinary;
        this.stateId = stateId;
    }

    /** No state: the side of a change where the item does not exist. It has no path. */
    public static FileState getDeletedState() {
        return DELETED;
    }

    public static FileState createFolderState(VersionablePath path, Date modified, boolean executable,
            StateId<? extends IVersionable> stateId) {
        return new FileState(Kind.FOLDER, path, modified, null, executable, null, null, false, null, false, stateId);
    }

    /**
     * A file state. The encoding is null for binary content; mixedLineDelimiters tells that the
     * text's delimiters are not all the given one, appearsBinary that its bytes look binary whatever
     * the encoding says.
     */
    public static FileState create(VersionablePath path, Date fileTimestamp, IFileContentProvider contentProvider,
            boolean executable, String mimeType, FileLineDelimiter lineDelimiter, boolean mixedLineDelimiters,
            String encoding, boolean appearsBinary, StateId<? extends IVersionable> stateId) {
        return new FileState(Kind.FILE, path, fileTimestamp, contentProvider, executable, mimeType, lineDelimiter,
                mixedLineDelimiters, encoding, appearsBinary, stateId);
    }

    /** The same state at another path. */
    public FileState withPath(VersionablePath newPath) {
        return new FileState(kind, newPath, timestamp, contentProvider, executable, mimeType, lineDelimiter,
                mixedLineDelimiters, encoding, appearsBinary, stateId);
    }

    public boolean isFile() {
        return kind == Kind.FILE;
    }

    /** The path that the state tells (see VersionablePathSegment.pathFor); null for a deleted state without one. */
    public VersionablePath getPath() {
        return path;
    }

    /** Null unless this is a file state. */
    public IFileContentProvider getContentProvider() {
        return contentProvider;
    }

    /** The character encoding of a file's text; null for binary content. */
    public String getEncoding() {
        return encoding;
    }

    public boolean appearsBinary() {
        return appearsBinary;
    }

    /** The state's id; null for a deleted state. */
    public StateId<? extends IVersionable> getStateId() {
        return stateId;
    }
}
