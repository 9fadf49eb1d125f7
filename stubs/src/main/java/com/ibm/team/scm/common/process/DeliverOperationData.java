// Stand-in for the host: the data of a deliver operation, as the process advisors see it.
package com.ibm.team.scm.common.process;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

public class DeliverOperationData {

    private final IWorkspace sourceWorkspace;
    private final List<IChangeSetHandle> changeSetHandles;

    public DeliverOperationData(IWorkspace sourceWorkspace, List<? extends IChangeSetHandle> changeSetHandles) {
        this.sourceWorkspace = sourceWorkspace;
        this.changeSetHandles = new ArrayList<IChangeSetHandle>(changeSetHandles);
    }

    /** The workspace the change sets are delivered from. */
    public IWorkspace getSourceWorkspace() {
        return sourceWorkspace;
    }

    /** The change sets delivered. */
    public List<IChangeSetHandle> getChangeSetHandles() {
        return changeSetHandles;
    }
}
