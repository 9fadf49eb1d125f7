// Stand-in for the host: a baseline: a frozen configuration of one component.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Baseline;

public interface IBaseline extends IItem, IBaselineHandle {

    IItemType ITEM_TYPE = Baseline.ITEM_TYPE;

    IComponentHandle getComponent();

    String getName();
}
