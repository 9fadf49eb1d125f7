// Stand-in for the host: the state of one component in a workspace or baseline.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface IComponentStateSummary {

    IComponentHandle getComponent();

    /** When the component's configuration last changed. */
    ISyncTime getConfigurationTime();
}
