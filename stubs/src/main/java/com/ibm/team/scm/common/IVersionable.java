// Stand-in for the host: a state of a file or folder.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;

public interface IVersionable extends IVersionableHandle, IItem {

    String getName();

    void setName(String name);

    /** The parent folder, null for a component's root folder. */
    IFolderHandle getParent();

    void setParent(IFolderHandle parent);
}
