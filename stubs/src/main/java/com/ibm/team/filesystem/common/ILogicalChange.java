// Stand-in for the host: a logical change proposed by a merge (an add, delete, move, modify or no-op of one item).
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface ILogicalChange {

    /** True when every bit of the given change type is set in this change's type (12 needs both 4 and 8). */
    boolean isChangeType(int changeType);

    /** True when the other change has exactly the same change type. */
    boolean isSameChangeType(ILogicalChange other);

    IVersionableHandle item();

    IComponentHandle component();

    /** The destination parent. */
    IFolderHandle parent();

    /** The source parent; null when the item had none (an add). */
    IFolderHandle oldParent();

    /** The item's state after the change; null when there is none. */
    IVersionableHandle afterState();
}
