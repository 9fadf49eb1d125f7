// Stand-in for the host: a change proposed by a merge, with its links to the changes it depends on.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;

public class LogicalChange extends ChangeSynopsis implements ILogicalChange {

    public LogicalChange() {
        this(FilesystemDTOPackage.eINSTANCE.getLogicalChange());
    }

    protected LogicalChange(EClass eClass) {
        super(eClass);
    }

    public UUID getId() {
        return (UUID) get("id"); //$NON-NLS-1$
    }

    public void setId(UUID id) {
        set("id", id); //$NON-NLS-1$
    }

    /** 1 conflict, 2 pending, 3 deferred. */
    public void setKind(int kind) {
        set("kind", kind); //$NON-NLS-1$
    }

    /** Ids of the changes that must come after this one (live list). */
    public List<UUID> getDependentChanges() {
        return list("dependentChanges"); //$NON-NLS-1$
    }

    /** Ids of the changes that must come before this one (live list). */
    public List<UUID> getRelatedChanges() {
        return list("relatedChanges"); //$NON-NLS-1$
    }

    public boolean isSameChangeType(ILogicalChange other) {
        return other instanceof BasicChange && ((BasicChange) other).getChangeType() == getChangeType();
    }

    public IFolderHandle parent() {
        return getDestinationParent();
    }

    public IFolderHandle oldParent() {
        return getSourceParent();
    }
}
