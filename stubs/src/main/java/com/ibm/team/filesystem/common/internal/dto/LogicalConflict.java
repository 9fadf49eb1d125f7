// Stand-in for the host: a proposed change that conflicts with the workspace, with the items that cause it.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.Collection;
import java.util.List;

import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.scm.common.IVersionableHandle;

public class LogicalConflict extends LogicalChange implements ILogicalConflict {

    public LogicalConflict() {
        super(FilesystemDTOPackage.eINSTANCE.getLogicalConflict());
    }

    public int conflictType() {
        return getInt("conflictType"); //$NON-NLS-1$
    }

    public void setConflictType(int conflictType) {
        set("conflictType", conflictType); //$NON-NLS-1$
    }

    /** The items that cause the conflict (live list). */
    public List<IVersionableHandle> getConflicts() {
        return list("conflicts"); //$NON-NLS-1$
    }

    public Collection<IVersionableHandle> conflictingItems() {
        return getConflicts();
    }

    /** The mask of what the workspace's own version changed. */
    public void setSelectedChangeDetails(int changeDetails) {
        set("selectedChangeDetails", changeDetails); //$NON-NLS-1$
    }
}
