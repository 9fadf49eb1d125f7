// Stand-in for the host: how two workspaces' change histories differ (what the local one would receive).
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

/** The host fills the live lists and adds the incoming baselines with addIncomingBaseline. */
public class ChangeHistorySyncReport implements IChangeHistorySyncReport {

    private final List<IChangeSetHandle> incomingChangeSets = new ArrayList<IChangeSetHandle>();
    private final List<IBaselineHandle> incomingBaselines = new ArrayList<IBaselineHandle>();
    private final Map<UUID, List<IBaselineHandle>> incomingBaselinesByComponent = new HashMap<UUID, List<IBaselineHandle>>();
    private final List<IComponentHandle> localComponents = new ArrayList<IComponentHandle>();
    private final List<IComponentHandle> remoteComponents = new ArrayList<IComponentHandle>();

    public List<IChangeSetHandle> incomingChangeSetsAfterBasis() {
        return incomingChangeSets;
    }

    /** Adds an incoming baseline of the component; add each component's baselines newest first. */
    public void addIncomingBaseline(IComponentHandle component, IBaselineHandle baseline) {
        incomingBaselines.add(baseline);
        incomingBaselinesByComponent.computeIfAbsent(component.getItemId(), k -> new ArrayList<IBaselineHandle>())
                .add(baseline);
    }

    public List<IBaselineHandle> incomingBaselines() {
        return incomingBaselines;
    }

    public List<IBaselineHandle> incomingBaselines(IComponentHandle component) {
        List<IBaselineHandle> baselines = incomingBaselinesByComponent.get(component.getItemId());
        return baselines == null ? new ArrayList<IBaselineHandle>() : baselines;
    }

    public List<IComponentHandle> localComponents() {
        return localComponents;
    }

    public List<IComponentHandle> remoteComponents() {
        return remoteComponents;
    }
}
