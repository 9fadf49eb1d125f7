// Stand-in for the host: the client's choice of where a conflicting item goes: its parent and name.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ConflictResolution {

    private IVersionableHandle item;
    private IFolderHandle parent;
    private String name;

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IFolderHandle getParent() {
        return parent;
    }

    public void setParent(IFolderHandle parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
