/*
 * Turns a fetched versionable into a FileState for change comparison. Null becomes the deleted
 * state, a file becomes a content-backed state, and a folder becomes a folder state with its path,
 * timestamp and state id. Any other versionable becomes a deleted state that still carries its
 * path. File bytes are not read here; a ServerFileContentInputStreamProvider over the content
 * service is handed to the state instead.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

public class ServerFileStateFactory {

    /**
     * The null case covers states that ScmServiceItemFetcher did not return.
     */
    public static FileState create(IServerSideVersionedContentService contentService, IVersionable item) {
        if (item == null) {
            return FileState.getDeletedState();
        }
        if (item instanceof IFileItem) {
            IFileItem fileItem = (IFileItem)item;
            return getFileState(contentService, fileItem);
        } else if (item instanceof IFolder) {
            // TODO: support file permissions
            return FileState.createFolderState(VersionablePathSegment.pathFor(item), item.modified(), false,
                    StateId.forItem(item));
        } else {
            // TODO: symlinks?
            return FileState.getDeletedState().withPath(VersionablePathSegment.pathFor(item));
        }
    }

    /**
     * Passes the item's path, file timestamp, content provider, executable flag, MIME type, line
     * delimiter and character encoding, plus its state id. The two false arguments are fixed for
     * every file.
     */
    private static FileState getFileState(IServerSideVersionedContentService contentService, IFileItem item) {
        IFileContent content = item.getContent();

        // TODO: what to do about non-standard charsets?
        String mimeType = item.getContentType();
        FileLineDelimiter delimiter = content.getLineDelimiter();
        return FileState.create(VersionablePathSegment.pathFor(item), item.getFileTimestamp(),
                new ServerFileContentInputStreamProvider(contentService, item, content), item.isExecutable() /*TODO: file permissions*/, mimeType, delimiter,
                false, content.getCharacterEncoding(),
                false, // TODO: detect if a file appears to be binary
                StateId.forItem(item));
    }

}
