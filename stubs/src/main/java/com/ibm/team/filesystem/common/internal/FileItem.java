// Stand-in for the host: a file state.
package com.ibm.team.filesystem.common.internal;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.internal.Versionable;

public class FileItem extends Versionable implements IFileItem {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.filesystem", "FileItem", FileItem::new); //$NON-NLS-1$ //$NON-NLS-2$

    private static final String PLUGIN_ID = "com.ibm.team.filesystem.common"; //$NON-NLS-1$

    public FileItem() {
        super(FilesystemPackage.eINSTANCE.getFileItem());
    }

    public IItemType getItemType() {
        return ITEM_TYPE;
    }

    public IFileContent getContent() {
        return (IFileContent) get("content"); //$NON-NLS-1$
    }

    public void setContent(IFileContent content) {
        set("content", content); //$NON-NLS-1$
    }

    public String getContentType() {
        return (String) get("contentType"); //$NON-NLS-1$
    }

    public void setContentType(String contentType) {
        set("contentType", contentType); //$NON-NLS-1$
    }

    public Date getFileTimestamp() {
        return (Date) get("fileTimestamp"); //$NON-NLS-1$
    }

    public void setFileTimestamp(Date timestamp) {
        set("fileTimestamp", timestamp); //$NON-NLS-1$
    }

    public boolean isExecutable() {
        return getBoolean("executable"); //$NON-NLS-1$
    }

    public void setExecutable(boolean executable) {
        set("executable", executable); //$NON-NLS-1$
    }

    /** A file needs a name, content and a content type. */
    public IStatus validate() {
        MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "The file " + getName() + " is not valid", null); //$NON-NLS-1$ //$NON-NLS-2$
        if (getName() == null || getName().isEmpty())
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, "The file has no name")); //$NON-NLS-1$
        if (getContent() == null)
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, "The file has no content")); //$NON-NLS-1$
        if (getContentType() == null || getContentType().isEmpty())
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, "The file has no content type")); //$NON-NLS-1$
        return status.isOK() ? Status.OK_STATUS : status;
    }
}
