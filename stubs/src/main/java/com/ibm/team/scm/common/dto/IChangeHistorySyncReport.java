// Stand-in for the host: how two workspaces' change histories differ (what the local one would receive).
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface IChangeHistorySyncReport {

    /** The remote change sets that the local workspace lacks (a mutable list). */
    List<IChangeSetHandle> incomingChangeSetsAfterBasis();

    /** The remote baselines that the local workspace lacks, over all components. */
    List<IBaselineHandle> incomingBaselines();

    /** The incoming baselines of one component, newest first; empty when none. */
    List<IBaselineHandle> incomingBaselines(IComponentHandle component);

    List<IComponentHandle> localComponents();

    List<IComponentHandle> remoteComponents();
}
