// Stand-in for the host: a change set: changes to items of one component.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.ChangeSet;

public interface IChangeSet extends IItem, IChangeSetHandle {

    IItemType ITEM_TYPE = ChangeSet.ITEM_TYPE;

    String CHANGES_PROPERTY = "changes"; //$NON-NLS-1$
    String COMPONENT_PROPERTY = "component"; //$NON-NLS-1$

    List<IChange> changes();

    IComponentHandle getComponent();

    IContributorHandle getModifiedBy();

    String getComment();
}
