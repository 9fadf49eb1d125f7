// Stand-in for the host: a workspace (or stream) item.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IWorkspace;

public class Workspace extends WorkspaceHandle implements IWorkspace {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.scm", "Workspace", Workspace::new); //$NON-NLS-1$ //$NON-NLS-2$

    public Workspace() {
        super(ScmPackage.eINSTANCE.getWorkspace());
    }

    public IItemType getItemType() {
        return ITEM_TYPE;
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }
}
