// Stand-in for the host: the predecessors a merged item's new state records.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;

public class PredecessorInfo {

    private UUID itemId;
    private IVersionableHandle predecessor;
    private IVersionableHandle mergePredecessor;

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public void setPredecessor(IVersionableHandle predecessor) {
        this.predecessor = predecessor;
    }

    /** The state merged in (the proposed state). */
    public IVersionableHandle getMergePredecessor() {
        return mergePredecessor;
    }

    public void setMergePredecessor(IVersionableHandle mergePredecessor) {
        this.mergePredecessor = mergePredecessor;
    }
}
