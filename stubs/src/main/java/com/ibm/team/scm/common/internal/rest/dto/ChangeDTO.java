// Stand-in for the host: one change of a change set, as the REST API returns it.
package com.ibm.team.scm.common.internal.rest.dto;

public class ChangeDTO {

    private int changeType;
    private String itemId;
    private String itemType;
    private String beforeStateId;
    private String afterStateId;
    private String path;
    private String afterPath;
    private String diff;

    /** The IChange kind bits. */
    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /** "namespaceURI.TypeName". */
    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getBeforeStateId() {
        return beforeStateId;
    }

    public void setBeforeStateId(String beforeStateId) {
        this.beforeStateId = beforeStateId;
    }

    public String getAfterStateId() {
        return afterStateId;
    }

    public void setAfterStateId(String afterStateId) {
        this.afterStateId = afterStateId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAfterPath() {
        return afterPath;
    }

    public void setAfterPath(String afterPath) {
        this.afterPath = afterPath;
    }

    public String getDiff() {
        return diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }
}
