/*
 * Loads full versionable states for a set of state ids from the SCM service and returns them keyed
 * by state id. The public method fixes a full fetch profile, and the private overload turns the
 * ids into handles and fetches them in batches of at most 2048. A state whose handle is null, or
 * that the service returns as null, is left out of the map, so callers get null on lookup.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmServiceItemFetcher {

	public static Map<StateId<IVersionable>, IVersionable> fetchItems(IScmService scmService,
			Collection<StateId<IVersionable>> toFetch, IProgressMonitor monitor)
					throws TeamRepositoryException {
		return fetchItems(scmService, toFetch, FetchProfile.createFullProfile(), monitor);
	}
	
	private static Map<StateId<IVersionable>, IVersionable> fetchItems(
			IScmService scmService, Collection<StateId<IVersionable>> toFetch,
			FetchProfile profile, IProgressMonitor monitor)
					throws TeamRepositoryException {
		// Empty input returns a new mutable map without calling the service.
		if (toFetch.isEmpty()) {
			return new HashMap<StateId<IVersionable>, IVersionable>();
		}
		
		Map<StateId<IVersionable>, IVersionable> result = new HashMap<StateId<IVersionable>, IVersionable>();
		
		@SuppressWarnings("unchecked")
		StateId<IVersionable> states[] = toFetch.toArray(new StateId[toFetch.size()]);
		List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>(toFetch.size());
		for (int i = 0; i < states.length; i++) {
			StateId<IVersionable> next = states[i];
			IVersionableHandle handle = (IVersionableHandle) next.toHandle();
			if (handle != null) {
				versionableHandles.add(handle);
			}
		}
		
		Collection<String> propertiesCollection = profile.getProperties();
		// A profile without a property list requests IScmService.COMPLETE.
		String properties[] = (propertiesCollection != null) ?
				propertiesCollection.toArray(new String[propertiesCollection.size()]) : IScmService.COMPLETE;
		// With 5000 handles the batches start at 0, 2048 and 4096 with sizes 2048, 2048 and 904,
		// and left goes 5000, 2952, 904, 0.
		final int BATCH_SIZE = 2048;
		int left = versionableHandles.size();
		for(int i = 0; left > 0; i++){
			int from = i*BATCH_SIZE;
			int size = Math.min(BATCH_SIZE, left);
			List<IVersionable> fetched = Arrays.asList(scmService.fetchStates(versionableHandles.subList(from, from+size).toArray(
					new IVersionableHandle[size]),
					properties, null));
			for (IVersionable v : fetched) {
				if (v != null) {
					// The key is rebuilt from the returned item rather than taken from the
					// request, and equal states collapse into one entry.
					result.put(StateId.forItem(v), v);
				}
			}
			left -= size;
		}
		
		return result;
	}

}
