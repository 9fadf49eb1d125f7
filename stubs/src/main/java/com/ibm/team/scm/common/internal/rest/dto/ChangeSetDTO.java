// Stand-in for the host: a change set, as the REST API returns it.
package com.ibm.team.scm.common.internal.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class ChangeSetDTO {

    private String itemId;
    private String comment;
    private final List<ChangeDTO> changes = new ArrayList<ChangeDTO>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The live list. */
    public List<ChangeDTO> getChanges() {
        return changes;
    }
}
