// Stand-in for the host: the path of one item, as name-item pairs from the root to the item.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IAncestorReport {

    /** Root first, the item last; empty when the item was not found. */
    List<INameItemPair> getNameItemPairs();
}
