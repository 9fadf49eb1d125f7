// Stand-in for the host: a folder state.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IFolder;

public class Folder extends Versionable implements IFolder {

    public static final ItemType ITEM_TYPE = new ItemType("com.ibm.team.scm", "Folder", Folder::new); //$NON-NLS-1$ //$NON-NLS-2$

    public Folder() {
        super(ScmPackage.eINSTANCE.getFolder());
    }

    public IItemType getItemType() {
        return ITEM_TYPE;
    }
}
