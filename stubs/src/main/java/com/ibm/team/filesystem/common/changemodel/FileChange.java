// Stand-in for the host: one change of one item: its state before and after.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

public final class FileChange {

    private final FileState before;
    private final FileState after;
    private final SiloedItemId<IVersionable> item;

    public FileChange(FileState before, FileState after, SiloedItemId<IVersionable> item) {
        this.before = before;
        this.after = after;
        this.item = item;
    }

    public FileState getBefore() {
        return before;
    }

    public FileState getAfter() {
        return after;
    }

    /** The changed item within its component. */
    public SiloedItemId<IVersionable> getItem() {
        return item;
    }
}
