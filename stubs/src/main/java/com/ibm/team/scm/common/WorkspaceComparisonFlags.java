// Stand-in for the host: the option bits of a workspace comparison (IScmService.compareWorkspaces).
package com.ibm.team.scm.common;

public final class WorkspaceComparisonFlags {

    /** No option: change sets and baselines are both compared. */
    public static final int NONE = 0;

    /** Compare the change set histories only; the sync report then lists no baselines. */
    public static final int CHANGE_SET_COMPARISON_ONLY = 1;

    private static final int ALL = CHANGE_SET_COMPARISON_ONLY;

    private WorkspaceComparisonFlags() {
    }

    /** True when only known bits are set. */
    public static boolean isValid(int flags) {
        return (flags & ~ALL) == 0;
    }
}
