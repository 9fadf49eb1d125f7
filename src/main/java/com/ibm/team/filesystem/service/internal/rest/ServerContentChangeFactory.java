/*
 * Builds a ConfigurationChange for a list of change sets. A first pass gathers every before and
 * after state id so ScmServiceItemFetcher can load them all in one batched fetch. A second pass
 * pairs each before state of a change with its after state as a FileChange. The pair is filed as a
 * change when the before state is the last merge state and as a merge otherwise. States the fetch
 * did not return become deleted FileStates through ServerFileStateFactory.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ServerContentChangeFactory {

    public static ConfigurationChange createChange(IScmService scmService, IServerSideVersionedContentService contentService,
			List<IChangeSet> changeSetList, IProgressMonitor monitor) throws TeamRepositoryException {
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
		progress.setWorkRemaining(changeSetList.size());

		// A set removes states shared between changes or change sets, so each is fetched once.
		Set<StateId<IVersionable>> toFetch = new HashSet<StateId<IVersionable>>();
		for (IChangeSet nextChangeSet : changeSetList) {
			List<IChange> nextChanges = nextChangeSet.changes();
			for (IChange next : nextChanges) {
				toFetch.addAll(ChangeSetUtil.getBeforeStates(next));
				toFetch.add(ChangeSetUtil.getAfterState(next));
			}
		}
		ConfigurationChange configChange = new ConfigurationChange();
		Map<StateId<IVersionable>, IVersionable> fetched = ScmServiceItemFetcher.fetchItems(scmService, toFetch, progress.newChild(100));
		for (IChangeSet nextChangeSet : changeSetList) {
			ItemId<IComponent> component = ChangeSetUtil.getComponent(nextChangeSet);
			List<IChange> nextChanges = nextChangeSet.changes();
			for (IChange next : nextChanges) {

				StateId<IVersionable> beforeState = ChangeSetUtil.getLastMergeState(next);
				StateId<IVersionable> afterState = ChangeSetUtil.getAfterState(next);

				// A state missing from the map gives null, which ServerFileStateFactory turns into
				// the deleted state.
				IVersionable afterVersionable = fetched.get(afterState);
				FileState after = ServerFileStateFactory.create(contentService, afterVersionable);

				// the last merged state is the change, every other before state is a merge
				for (StateId<IVersionable> nextBeforeState : ChangeSetUtil
						.getBeforeStates(next)) {
					IVersionable beforeVersionable = fetched.get(nextBeforeState);
					FileState before = ServerFileStateFactory.create(contentService, beforeVersionable);
					// The key uses the last merge state's item id and the change set's component,
					// so the change and all merges of one IChange share a single key.
					FileChange nextFileChange = new FileChange(before, after, SiloedItemId.create(beforeState.getItemId(), component));
					// For before states A, the last merge state, and B, the pair A→after is added
					// as the change and B→after as a merge.
					if (nextBeforeState.equals(beforeState)) {
						// add as change
						configChange.addChange(nextFileChange);
					} else {
						// add as merge
						configChange.addMerge(nextFileChange);
					}
				}
			}
		}
		return configChange;
    }
    
}
