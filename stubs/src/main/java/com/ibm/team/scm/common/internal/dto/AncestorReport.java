// Stand-in for the host: the path of one item, as name-item pairs from the root to the item.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

public class AncestorReport implements IAncestorReport {

    private final List<INameItemPair> nameItemPairs = new ArrayList<INameItemPair>();

    /** The live list: root first, the item last; left empty when the item was not found. */
    public List<INameItemPair> getNameItemPairs() {
        return nameItemPairs;
    }
}
