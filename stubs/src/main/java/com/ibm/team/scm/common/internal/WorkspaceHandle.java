// Stand-in for the host: the class of workspace handles.
package com.ibm.team.scm.common.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IWorkspaceHandle;

public abstract class WorkspaceHandle extends Item implements IWorkspaceHandle {

    protected WorkspaceHandle(EClass eClass) {
        super(eClass);
    }
}
