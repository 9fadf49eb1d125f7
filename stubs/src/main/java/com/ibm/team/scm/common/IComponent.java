// Stand-in for the host: a component: a tree of files and folders under one root folder.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Component;

public interface IComponent extends IItem, IComponentHandle {

    IItemType ITEM_TYPE = Component.ITEM_TYPE;

    String getName();

    IFolderHandle getRootFolder();
}
