// Stand-in for the host: the EMF base of the filesystem's change DTOs: one item's change (type bits 1 add, 2 delete, 4 modify, 8 move, 16 no-op).
package com.ibm.team.filesystem.common.internal.dto;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import standin.EObjectBase;

public abstract class BasicChange extends EObjectBase {

    protected BasicChange(EClass eClass) {
        super(eClass);
    }

    public int getChangeType() {
        return getInt("changeType"); //$NON-NLS-1$
    }

    public void setChangeType(int changeType) {
        set("changeType", changeType); //$NON-NLS-1$
    }

    /** True when every bit of the given type is set in this change's type (12 needs both 4 and 8). */
    public boolean isChangeType(int changeType) {
        return (getChangeType() & changeType) == changeType;
    }

    /** The mask of what a modify changed. */
    public void setChangeDetails(int changeDetails) {
        set("changeDetails", changeDetails); //$NON-NLS-1$
    }

    public IComponentHandle component() {
        return (IComponentHandle) get("component"); //$NON-NLS-1$
    }

    public void setComponent(IComponentHandle component) {
        set("component", component); //$NON-NLS-1$
    }

    /** The component the item came from, for a move between components. */
    public void setPreviousComponent(IComponentHandle component) {
        set("previousComponent", component); //$NON-NLS-1$
    }

    /** The changed item (a handle with no state). */
    public IVersionableHandle item() {
        return getItem();
    }

    public IVersionableHandle getItem() {
        return (IVersionableHandle) get("item"); //$NON-NLS-1$
    }

    public void setItem(IVersionableHandle item) {
        set("item", item); //$NON-NLS-1$
    }

    /** The state id before the change; null when there is none (an add). */
    public void setBefore(UUID before) {
        set("before", before); //$NON-NLS-1$
    }

    /** The state id after the change; null when there is none (a delete). */
    public void setAfter(UUID after) {
        set("after", after); //$NON-NLS-1$
    }

    /** A handle on the item's state before the change; null when there is none. */
    public IVersionableHandle beforeState() {
        return stateHandle((UUID) get("before")); //$NON-NLS-1$
    }

    /** A handle on the item's state after the change; null when there is none. */
    public IVersionableHandle afterState() {
        return stateHandle((UUID) get("after")); //$NON-NLS-1$
    }

    private IVersionableHandle stateHandle(UUID stateId) {
        IVersionableHandle item = getItem();
        if (stateId == null || item == null)
            return null;
        return (IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), stateId);
    }

    public IFolderHandle getSourceParent() {
        return (IFolderHandle) get("sourceParent"); //$NON-NLS-1$
    }

    public void setSourceParent(IFolderHandle parent) {
        set("sourceParent", parent); //$NON-NLS-1$
    }

    public IFolderHandle getDestinationParent() {
        return (IFolderHandle) get("destinationParent"); //$NON-NLS-1$
    }

    public void setDestinationParent(IFolderHandle parent) {
        set("destinationParent", parent); //$NON-NLS-1$
    }

    /** The item's name after the change (before it, for a delete). */
    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    /** The item's name before a move. */
    public String getOldName() {
        return (String) get("oldName"); //$NON-NLS-1$
    }

    public void setOldName(String name) {
        set("oldName", name); //$NON-NLS-1$
    }
}
