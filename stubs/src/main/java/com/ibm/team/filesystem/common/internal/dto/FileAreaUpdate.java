// Stand-in for the host: a change to load into a file area, with the file's attributes and, optionally, its content.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.Date;

import com.ibm.team.filesystem.common.internal.FileContent;

public class FileAreaUpdate extends BasicChange {

    public FileAreaUpdate() {
        super(FilesystemDTOPackage.eINSTANCE.getFileAreaUpdate());
    }

    public void setContentType(String contentType) {
        set("contentType", contentType); //$NON-NLS-1$
    }

    public void setFileTimestamp(Date timestamp) {
        set("fileTimestamp", timestamp); //$NON-NLS-1$
    }

    public void setExecutable(boolean executable) {
        set("executable", executable); //$NON-NLS-1$
    }

    /** The file's content after the change; null when contents were not asked for. */
    public FileContent getOptionalContent() {
        return (FileContent) get("optionalContent"); //$NON-NLS-1$
    }

    public void setOptionalContent(FileContent content) {
        set("optionalContent", content); //$NON-NLS-1$
    }
}
