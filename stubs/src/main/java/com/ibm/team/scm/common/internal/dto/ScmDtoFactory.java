// Stand-in for the host: creates the SCM data objects.
package com.ibm.team.scm.common.internal.dto;

public final class ScmDtoFactory {

    public static final ScmDtoFactory eINSTANCE = new ScmDtoFactory();

    private ScmDtoFactory() {
    }

    public NameItemPair createNameItemPair() {
        return new NameItemPair();
    }

    public PredecessorInfo createPredecessorInfo() {
        return new PredecessorInfo();
    }

    public WorkspaceRefreshParameter createWorkspaceRefreshParameter() {
        return new WorkspaceRefreshParameter();
    }

    public ComponentStateSummary createComponentStateSummary() {
        return new ComponentStateSummary();
    }
}
