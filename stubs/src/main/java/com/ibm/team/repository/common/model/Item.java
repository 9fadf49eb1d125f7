// Stand-in for the host: the shared EMF base of every item class; a handle is an item object that carries only its ids.
package com.ibm.team.repository.common.model;

import java.util.Date;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import standin.EObjectBase;

public abstract class Item extends EObjectBase implements IItem {

    protected Item(EClass eClass) {
        super(eClass);
    }

    public UUID getItemId() {
        return (UUID) get("itemId"); //$NON-NLS-1$
    }

    public void setItemId(UUID itemId) {
        set("itemId", itemId); //$NON-NLS-1$
    }

    public UUID getStateId() {
        return (UUID) get("stateId"); //$NON-NLS-1$
    }

    public void setStateId(UUID stateId) {
        set("stateId", stateId); //$NON-NLS-1$
    }

    public boolean hasStateId() {
        return getStateId() != null;
    }

    public boolean hasFullState() {
        return getBoolean("full"); //$NON-NLS-1$
    }

    public void setFullState(boolean full) {
        set("full", full); //$NON-NLS-1$
    }

    public boolean sameItemId(IItemHandle other) {
        return other != null && getItemId().equals(other.getItemId());
    }

    public boolean sameStateId(IItemHandle other) {
        return other != null && getStateId() != null && getStateId().equals(other.getStateId());
    }

    public IItemHandle getStateHandle() {
        return getItemType().createItemHandle(getItemId(), getStateId());
    }

    public IItem getWorkingCopy() {
        return EcoreUtil.copy(this);
    }

    public UUID getContextId() {
        return (UUID) get("contextId"); //$NON-NLS-1$
    }

    public void setContextId(UUID contextId) {
        set("contextId", contextId); //$NON-NLS-1$
    }

    public Date modified() {
        return (Date) get("modified"); //$NON-NLS-1$
    }

    public void setModified(Date modified) {
        set("modified", modified); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return getItemType().getName() + "(" + getItemId() + (hasStateId() ? ", " + getStateId() : "") + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
