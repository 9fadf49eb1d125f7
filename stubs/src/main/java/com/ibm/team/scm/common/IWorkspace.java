// Stand-in for the host: a workspace (or stream).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Workspace;

public interface IWorkspace extends IItem, IWorkspaceHandle {

    IItemType ITEM_TYPE = Workspace.ITEM_TYPE;

    String getName();
}
