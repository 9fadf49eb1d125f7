// Stand-in for the host: a component item.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;

public class Component extends Item implements IComponent {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.scm", "Component", Component::new); //$NON-NLS-1$ //$NON-NLS-2$

    public Component() {
        super(ScmPackage.eINSTANCE.getComponent());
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

    public IFolderHandle getRootFolder() {
        return (IFolderHandle) get("rootFolder"); //$NON-NLS-1$
    }

    public void setRootFolder(IFolderHandle rootFolder) {
        set("rootFolder", rootFolder); //$NON-NLS-1$
    }
}
