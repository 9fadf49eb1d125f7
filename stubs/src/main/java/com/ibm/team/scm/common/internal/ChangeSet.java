// Stand-in for the host: a change set item.
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;

public class ChangeSet extends Item implements IChangeSet {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.scm", "ChangeSet", ChangeSet::new); //$NON-NLS-1$ //$NON-NLS-2$

    public ChangeSet() {
        super(ScmPackage.eINSTANCE.getChangeSet());
    }

    public IItemType getItemType() {
        return ITEM_TYPE;
    }

    /** The live list of changes, one per item. */
    public List<IChange> changes() {
        return list("changes"); //$NON-NLS-1$
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) get("component"); //$NON-NLS-1$
    }

    public void setComponent(IComponentHandle component) {
        set("component", component); //$NON-NLS-1$
    }

    public IContributorHandle getModifiedBy() {
        return (IContributorHandle) get("modifiedBy"); //$NON-NLS-1$
    }

    public void setModifiedBy(IContributorHandle contributor) {
        set("modifiedBy", contributor); //$NON-NLS-1$
    }

    public String getComment() {
        return (String) get("comment"); //$NON-NLS-1$
    }

    public void setComment(String comment) {
        set("comment", comment); //$NON-NLS-1$
    }

    /** An active change set is still open for changes. */
    public boolean isActive() {
        return getBoolean("active"); //$NON-NLS-1$
    }

    public void setActive(boolean active) {
        set("active", active); //$NON-NLS-1$
    }
}
