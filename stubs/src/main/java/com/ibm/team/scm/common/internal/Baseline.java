// Stand-in for the host: a baseline item.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponentHandle;

public class Baseline extends Item implements IBaseline {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.scm", "Baseline", Baseline::new); //$NON-NLS-1$ //$NON-NLS-2$

    public Baseline() {
        super(ScmPackage.eINSTANCE.getBaseline());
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

    public IComponentHandle getComponent() {
        return (IComponentHandle) get("component"); //$NON-NLS-1$
    }

    public void setComponent(IComponentHandle component) {
        set("component", component); //$NON-NLS-1$
    }
}
