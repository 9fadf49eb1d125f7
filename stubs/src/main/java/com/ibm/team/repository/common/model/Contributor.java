// Stand-in for the host: a contributor (a user) item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;

public class Contributor extends Item implements IContributor {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.repository", "Contributor", Contributor::new); //$NON-NLS-1$ //$NON-NLS-2$

    public Contributor() {
        super(RepositoryPackage.eINSTANCE.getContributor());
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
