package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;

/** The component state summaries and the compatibility level, through the registered service. */
public class FilesystemServiceTest {

    @Test
    public void aWorkspaceHasASummaryPerComponentWithItsConfigurationTimeAndABaselineOne() throws Exception {
        TwoWorkspaces w = new TwoWorkspaces();
        Component other = w.repository.createComponent("other");
        Workspace ws = w.repository.createWorkspace("two", w.component, other);
        IComponentStateSummary[] before = w.service.getComponentStateSummaries(ws, null);
        w.repository.commit(w.repository.createChangeSet(ws, other, "add"), w.file(other.getRootFolder(), "x.txt", "x\n"));
        IComponentStateSummary[] after = w.service.getComponentStateSummaries(ws, null);
        assertEquals(2, after.length);
        assertTrue(after[0].getComponent().sameItemId(w.component) && after[1].getComponent().sameItemId(other));
        assertEquals(before[0].getConfigurationTime(), after[0].getConfigurationTime());
        assertEquals(w.repository.configuration(ws, other).time, after[1].getConfigurationTime().toSynchronizationTime());
        assertTrue(after[1].getConfigurationTime().toSynchronizationTime() > before[1].getConfigurationTime().toSynchronizationTime());
        assertEquals(1, ((ComponentStateSummary) after[1]).getChangeHistoryState());

        Baseline baseline = w.repository.createBaseline(w.a, w.component, "b1");
        IComponentStateSummary[] summaries = w.service.getComponentStateSummaries(baseline, null);
        assertEquals(1, summaries.length);
        assertTrue(summaries[0].getComponent().sameItemId(w.component));
    }

    @Test
    public void theCompatibilityLevelIsOne() throws Exception {
        assertEquals(1, new TwoWorkspaces().service.getCompatabilityLevel(null));
    }
}
