package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspaceHandle;

/**
 * For each line of a file state, the change set in the history of a baseline or of a workspace
 * component that last brought that line in.
 */
public class BlameOperation {

    private IBaselineHandle baseline;
    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private ServiceHelper services;

    public BlameOperation(IBaselineHandle baseline, ServiceHelper services) {
        this.baseline = baseline;
        this.services = services;
    }

    public BlameOperation(IWorkspaceHandle workspace, IComponentHandle component, ServiceHelper services) {
        this.workspace = workspace;
        this.component = component;
        this.services = services;
    }

    public IChangeSetHandle[] getBlame(IFileItemHandle file, IChangeSetHandle changeSet,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }
}
