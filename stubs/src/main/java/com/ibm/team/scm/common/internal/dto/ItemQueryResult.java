// Stand-in for the host: one page of a query's results.
package com.ibm.team.scm.common.internal.dto;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;

public class ItemQueryResult {

    private final List<IItemHandle> itemHandles;
    private final Timestamp lastTimestamp;

    /** lastTimestamp is the modification time of the page's last item, or null. */
    public ItemQueryResult(List<? extends IItemHandle> itemHandles, Timestamp lastTimestamp) {
        this.itemHandles = new ArrayList<IItemHandle>(itemHandles);
        this.lastTimestamp = lastTimestamp;
    }

    public List<IItemHandle> getItemHandles() {
        return itemHandles;
    }

    public Timestamp getLastTimestamp() {
        return lastTimestamp;
    }
}
