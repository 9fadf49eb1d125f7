/*
 * Backs two REST queries: change set details and file blame. getChangeSet checks the required ids,
 * then runs getChangeSet0 in a transaction. getChangeSet0 starts from the SCM REST service's
 * change set DTO, builds the full content delta with ServerContentChangeFactory and resolves
 * before and after paths against the workspace. It adds one sorted ChangeDTO per change, with diff
 * text for modified files. getBlame resolves a file version against either a workspace component
 * or a baseline and returns the ids of the change sets the filesystem service reports.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.patch.CreatePatchUtil;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeDTO;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ScmRestDtoFactory;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class FilesystemRestService extends AbstractService implements IFilesystemRestService {

	
	/**
	 * Each getter looks the service up again on every call; none is cached.
	 */
	private IRepositoryItemService getRepoItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IScmService getScmService() {
		return getService(IScmService.class);
	}
	
	private IScmRestService getScmRestService() {
		return getService(IScmRestService.class);
	}
	
	private IFilesystemService getFilesystemService() {
		return getService(IFilesystemService.class);
	}
	
	private IServerSideVersionedContentService getVersionedContentService() {
		return getService(IServerSideVersionedContentService.class);
	}
	

	
	@Override
	public ChangeSetDTO getChangeSet(final IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		// Validation runs before the transaction, so missing ids fail with
		// IllegalArgumentException before any repository work.
		validate(parms);
		return runInTransaction(true, new ITransactionRunnable<ChangeSetDTO>() {
			@Override
			public ChangeSetDTO run() throws TeamRepositoryException {
				return getChangeSet0(parms);
			}
		});
	}
	

	private ChangeSetDTO getChangeSet0(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		// A null state id makes these handles refer to the items themselves rather than to one
		// state.
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
				UUID.valueOf(parms.workspaceItemId), null);
		IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
				UUID.valueOf(parms.changeSetItemId), null);
		
		// The base DTO comes from the SCM REST service. This method only appends the per-change
		// entries to its change list at the end.
		ChangeSetDTO result = getScmRestService().getChangeSet(parms);

		// The full change set is needed for its list of changes and its component.
		IChangeSet changeSet = (IChangeSet)getRepoItemService().fetchItem(changeSetHandle, null);

		ItemId<IWorkspace> workspace = ItemId.create(workspaceHandle);
		IPathResolver pathResolver = new ScmWorkspacePathResolver(workspace, getScmService());	
		// this represents the full content delta for the change set
		ConfigurationChange theConfigChange = ServerContentChangeFactory.createChange(
				getScmService(), getVersionedContentService(), 
				Collections.singletonList(changeSet), null);
		
		// these are used to compute diffs and paths for the new files in the diff

		ResolvedConfigurationChangePaths paths = ResolvedConfigurationChangePaths.resolve(
				pathResolver, theConfigChange, null);
		// Keyed by component-siloed item. getDiff later reads its list of FileChanges for each
		// modified file.
		Map<SiloedItemId<IVersionable>, List<FileChange>> changesByItem = theConfigChange.getChangesByItem();
		ItemId<IComponent> component = ChangeSetUtil.getComponent(changeSet);

		List<ChangeDTO> changeDTOs = new ArrayList<ChangeDTO>();
		// Each IChange yields exactly one DTO, whatever its kind.
		for (Iterator<IChange> i = changeSet.changes().iterator(); i.hasNext();) {
			IChange change = i.next();

			ChangeDTO changeDTO = ScmRestDtoFactory.eINSTANCE.createChangeDTO();
			changeDTO.setChangeType(change.kind());
			changeDTO.setItemId(change.item().getItemId().getUuidValue());
			IItemType itemType = change.item().getItemType();
			// Same "<namespace>.<name>" form that the sort below compares as plain strings.
			changeDTO.setItemType(new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append(".").append(itemType.getName()).toString());
			if (change.beforeState() != null) {
				changeDTO.setBeforeStateId(change.beforeState().getStateId().getUuidValue());
			}
			if (change.afterState() != null) {
				changeDTO.setAfterStateId(change.afterState().getStateId().getUuidValue());
			}
			// Siloing by the change set's component makes the key the same kind that the path
			// resolution and changesByItem are looked up with.
			SiloedItemId<IVersionable> item = SiloedItemId.create(change.item(), changeSet.getComponent());
			VersionablePath beforePath = paths.computePath(item, true, null);
			VersionablePath afterPath = paths.computePath(item, false, null);
			// an addition reports its after path
			VersionablePath path = (change.kind() & IChange.ADD) != 0 ? afterPath : beforePath;
			changeDTO.setPath(path.toString());
			// a rename or reparent also reports the after path
			if ((change.kind() & (IChange.RENAME | IChange.REPARENT)) != 0) {
				changeDTO.setAfterPath(afterPath.toString());
			}
			// only compute diff for real files that changed
			boolean isFile = change.item().getItemType().equals(IFileItem.ITEM_TYPE);
			// A file added or deleted without the MODIFY bit, and any folder, gets no diff.
			// getDiff iterates the looked-up list, so a modified file needs an entry in
			// changesByItem.
			if (isFile && (change.kind() & IChange.MODIFY) != 0) {
				
				changeDTO.setDiff(getDiff(changesByItem.get(item), paths, component));
			}
			changeDTOs.add(changeDTO);
		}
		// Item type strings are compared in reverse, so "b.T" sorts before "a.T". Within one type,
		// paths compare ignoring case, so "Docs/a" sorts before "docs/B". getPath is never null
		// here because every DTO had setPath called.
		Collections.sort(changeDTOs, new Comparator<ChangeDTO>() {
			@Override
			public int compare(ChangeDTO o1, ChangeDTO o2) {
				// descending by item type, then by path
				int t = o1.getItemType().compareTo(o2.getItemType());
				if (t != 0) {
					return -t;
				}
				return o1.getPath().compareToIgnoreCase(o2.getPath());
			}
		});
		
		// The sorted entries are appended after anything the SCM REST result's list already holds.
		result.getChanges().addAll(changeDTOs);
		
		
		return result;
	}

	/**
	 * Writes the diff of every FileChange for one item into a single buffer in list order, using
	 * UTF-8, and decodes the buffer as UTF-8. An I/O failure is logged and rethrown as a
	 * TeamRepositoryException.
	 */
	private String getDiff(List<FileChange> changes, ResolvedConfigurationChangePaths paths, ItemId<IComponent> component) throws TeamRepositoryException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			for (FileChange next : changes) {
				CreatePatchUtil.writeDiff(outputStream, next, paths, Charset.forName("UTF-8"), null);
			}
			return new String(outputStream.toByteArray(), "UTF-8");
		} catch (IOException e) {
			getLog().error("CRRTC5010", e);
			throw new TeamRepositoryException(e);
		}
	}
	
	private String join(String[] pathHint) {
		if (pathHint == null || pathHint.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pathHint.length; i++) {
			sb.append(pathHint[i]);
			if (i != pathHint.length - 1) {
				sb.append('/');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only checks that the ids are present. A malformed UUID fails later in UUID.valueOf.
	 */
	private void validate(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		required(parms.workspaceItemId, "workspaceItemId"); //$NON-NLS-1$
		required(parms.changeSetItemId, "changeSetItemId"); //$NON-NLS-1$
	}

	/**
	 * fileStateId and changeSetItemId are optional. A null state id yields a handle to the file
	 * item without a particular state, and a null change set id passes a null handle to the
	 * filesystem service.
	 */
	@Override
	public String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException {
		validate(parms);
		UUID itemId = UUID.valueOf(parms.fileItemId);
		UUID stateId = (parms.fileStateId == null) ? null : UUID.valueOf(parms.fileStateId);
		IFileItemHandle fh = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
		IChangeSetHandle cs = (parms.changeSetItemId == null) ? null
		                      : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		
		IChangeSetHandle[] resultCS;
		// validate guarantees componentItemId is set on this branch and baselineItemId on the
		// other.
		if (parms.workspaceItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
			IComponentHandle cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			resultCS = getFilesystemService().getBlameWS(ws, cmp, fh, cs, null, null);
		}
		else {
			IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.baselineItemId), null);
			resultCS = getFilesystemService().getBlame(bh, fh, cs, null, null);
		}
		// Ids are copied index for index, so the result keeps the order the filesystem service
		// returned.
		String[] result = new String[resultCS.length];
		// copy the change set ids
		for (int i = resultCS.length - 1; i >= 0; i--) {
			result[i] = resultCS[i].getItemId().getUuidValue();
		}
		return result;
	}
	
	/**
	 * Exactly one of baseline and workspace must be given, and a component only together with a
	 * workspace. Both ids, neither id, a workspace without a component, and a baseline with a
	 * component all throw.
	 */
	private void validate(ParmsGetBlame parms) throws TeamRepositoryException {
		required(parms.fileItemId, "fileItemId"); //$NON-NLS-1$
		if ((parms.baselineItemId == null) == (parms.workspaceItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.1")); //$NON-NLS-1$
		}
		if ((parms.workspaceItemId == null) != (parms.componentItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.2")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Throws the unchecked IllegalArgumentException with the parameter name bound into the
	 * message, not a TeamRepositoryException.
	 */
	private void required(Object value, String parmName) {
		if (value == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getString("FilesystemRestService.0"), parmName));
		}
	}
	 
}
