// Stand-in for the host: a state of a file.
package com.ibm.team.filesystem.common;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.IVersionable;

public interface IFileItem extends IVersionable, IFileItemHandle {

    IItemType ITEM_TYPE = FileItem.ITEM_TYPE;

    IFileContent getContent();

    void setContent(IFileContent content);

    String getContentType();

    void setContentType(String contentType);

    Date getFileTimestamp();

    void setFileTimestamp(Date timestamp);

    boolean isExecutable();

    void setExecutable(boolean executable);

    /** Whether the file's own attributes are consistent; a MultiStatus of the problems otherwise. */
    IStatus validate();
}
