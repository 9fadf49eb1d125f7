// Stand-in for the host: one change of a change set: an item from a before state to an after state.
package com.ibm.team.scm.common;

public interface IChange {

    int ADD = 1;
    int MODIFY = 2;
    int RENAME = 4;
    int REPARENT = 8;
    int DELETE = 16;

    IVersionableHandle item();

    /** Null for an addition. */
    IVersionableHandle beforeState();

    /** Null for a deletion. */
    IVersionableHandle afterState();

    int kind();
}
