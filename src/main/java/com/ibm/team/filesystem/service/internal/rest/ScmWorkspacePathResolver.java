/*
 * Turns a folder item id into the names of the folders leading to it within one workspace. The
 * workspace is fixed at construction, while each call names the component. Each call builds a
 * configuration for that workspace and component and asks the SCM service for the folder's
 * ancestors in history. It then keeps every name after the first pair.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the path of a folder in a component of a workspace, from the ancestors that the SCM
 * service reports for it.
 */
public class ScmWorkspacePathResolver implements IPathResolver {

	private final ItemId<IWorkspace> workspace;
	private final IScmService scmService;

	public ScmWorkspacePathResolver(ItemId<IWorkspace> workspace, IScmService scmService) {
		this.workspace = workspace;
		this.scmService = scmService;
	}

	public List<String> getFolderPath(ItemId<IComponent> component, UUID folderItemId) throws TeamRepositoryException {
		ServiceConfigurationProvider configuration = ServiceConfigurationProvider.FACTORY.create(
				(IWorkspaceHandle) workspace.toHandle(), (IComponentHandle) component.toHandle());
		// The handle carries no state id, only the folder's item id.
		IVersionableHandle folder = (IVersionableHandle) Folder.ITEM_TYPE.createItemHandle(folderItemId, null);
		List<INameItemPair> ancestors = scmService.configurationDetermineAncestorsInHistory(configuration,
				new IVersionableHandle[] { folder }, null, null)[0].getNameItemPairs();
		// An empty ancestor list gives null rather than an empty list. The root folder itself
		// yields an empty list, because its only pair is skipped.
		if (ancestors.isEmpty()) {
			return null;
		}
		// the first pair is the root folder, which has no segment of its own
		List<String> path = new ArrayList<String>();
		// For example, ancestors root, src and util give the path [src, util].
		for (INameItemPair pair : ancestors.subList(1, ancestors.size())) {
			path.add(pair.getName());
		}
		return path;
	}
}
