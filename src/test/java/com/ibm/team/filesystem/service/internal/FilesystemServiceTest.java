/*
 * Calls the filesystem service that the host registers, using the data of TwoWorkspaces. A
 * baseline of the one component in workspace a yields one state summary, for that component. The
 * compatibility level, asked with a null argument, is 1.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.internal.Baseline;

/** The component state summaries and the compatibility level, through the registered service. */
public class FilesystemServiceTest {

    @Test
    public void aBaselineHasOneSummaryForItsComponent() throws Exception {
        TwoWorkspaces w = new TwoWorkspaces();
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
