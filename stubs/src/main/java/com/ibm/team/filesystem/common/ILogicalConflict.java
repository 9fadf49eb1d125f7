// Stand-in for the host: a logical change that cannot be applied as proposed.
package com.ibm.team.filesystem.common;

import java.util.Collection;

import com.ibm.team.scm.common.IVersionableHandle;

public interface ILogicalConflict extends ILogicalChange {

    /** The kind of conflict (1 to 10). */
    int conflictType();

    /** The items that cause the conflict. */
    Collection<IVersionableHandle> conflictingItems();
}
