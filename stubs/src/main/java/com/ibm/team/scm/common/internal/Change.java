// Stand-in for the host: one change of a change set.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;

public final class Change implements IChange {

    private final IVersionableHandle item;
    private final IVersionableHandle before;
    private final IVersionableHandle after;
    private final int kind;

    public Change(IVersionableHandle item, IVersionableHandle before, IVersionableHandle after, int kind) {
        this.item = item;
        this.before = before;
        this.after = after;
        this.kind = kind;
    }

    public IVersionableHandle item() {
        return item;
    }

    public IVersionableHandle beforeState() {
        return before;
    }

    public IVersionableHandle afterState() {
        return after;
    }

    public int kind() {
        return kind;
    }
}
