package com.ibm.team.filesystem.service.internal.migration;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Warning: this class has the restriction that only a single instance should
 * be instantiated.  If multiple instances are active, they will verify the same
 * objects.  This shouldn't result in incorrect behavior, but will result in unneeded
 * work requested on the server, which can be avoided by using only one instance.
 * <p>
 * The verifier samples workspaces and their components and checks the stored
 * size and hash of a sample of their file contents.
 */
public class FilesystemVerifier extends AbstractService implements IRepositoryVerifier {

	/*
	 * Plug-in id used in the returned statuses.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.filesystem"; //$NON-NLS-1$

	private static final Object[] EMPTY_OBJ_ARRAY = new Object[0];

	private final ServiceHelper services;
	
	/**
	 * These components have been examined already.  We keep
	 * a list of them to avoid reverifying them.
	 */
	private HashSet<UUID> componentsExamined = new HashSet<UUID>();

	/**
	 * Discards every byte. Only the digest and size gathered by the wrapping stream are used.
	 */
	protected static class NullOutputStream extends OutputStream {

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// do nothing
		}

		@Override
		public void write(int b) {
			// do nothing
		}
	}

	/**
	 * Construct a new FilesystemVerifier.
	 */
	public FilesystemVerifier() {
		this.services = new ServiceHelper(this);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.verifiers.IRepositoryVerifier#verify(int)
	 */
	public IStatus verify(int percentage) {
		// percentage is in tenths. For example, 3 verifies components 0, 1 and 2 of every ten
		// counted.
		if (percentage < 1 || percentage > 10) {
			throw new IllegalArgumentException();
		}
		
		List<IStatus> errors = new ArrayList<IStatus>();

		/*
		 * Get some sample workspaces.
		 */
		List<IWorkspace> workspaces = getSampleOfWorkspaces(percentage, errors);

		IScmService scmService = services.getScmService();
		
		int componentCount = 0;
		
		for (IWorkspace workspace : workspaces) {
			try {
				IComponentHandle[] components = scmService.getComponentsForWorkspace(workspace, null);
				for(IComponentHandle component: components) {
					
					// if we've examined this component before, skip it:
					if (componentsExamined.contains(component.getItemId())) {
						continue;
					}
					
					// verify only a share of the components, according to the level
					if (componentCount%10 < percentage) {
						validateFiles(workspace, component, errors, percentage);
						
						componentsExamined.add(component.getItemId());
					}
					componentCount ++;
				}
			} catch (TeamRepositoryException e) {
				IStatus s = new Status(IStatus.ERROR, PLUGIN_ID,NLS.bind(Messages.getString("FilesystemVerifier.0"), workspace.getName(), EMPTY_OBJ_ARRAY), e); 
				errors.add(s);
			}
			
		}
		
		if (errors.isEmpty()) {
			return new Status(IStatus.OK, PLUGIN_ID, Messages.getString("FilesystemVerifier.1")); //$NON-NLS-1$
		}
		
		return new MultiStatus(PLUGIN_ID, 4, errors.toArray(new IStatus[errors.size()]), Messages.getString("FilesystemVerifier.2"), null); //$NON-NLS-1$
	}

	private void validateFiles(IWorkspace workspace, IComponentHandle componentHandle, List<IStatus> errors, int percentage) {
		
		// we've got multiple size range buckets with different maximum counts, so we don't
		// calculate the hash for *all* files.
		
		// determine the set of maximum ranges to verify:
		long[] ranges = new long[6];
		
		ranges[1] = 3500;
		ranges[2] = 33000;  // 33K
		ranges[3] = 550000; // a tad bigger than .5MB
		ranges[4] = Integer.MAX_VALUE;
		ranges[5] = Long.MAX_VALUE;
		
		int[] filesVerifiedCount = new int[ranges.length];
		
		/* 
		 * note that these arrays *must* be the same length to work
		 */
		
		int[] maxCounts = new int[] {5*percentage,
				10*percentage, 10*percentage, 10*percentage, 5*percentage, 2*percentage};

		IRepositoryItemService itemService = services.getRepoItemService();
		
		IFilesystemService filesystemService = services.getFileSystemService();
		
		IServerSideVersionedContentService contentService = services.getContentService();
		
		IComponent component;
		
		IFolderHandle rootFolder;
		
		try {
			component = (IComponent) itemService.fetchItem(componentHandle,
					IRepositoryItemService.COMPLETE);

			rootFolder = component.getRootFolder();

		} catch (TeamRepositoryException e) {
			IStatus s = new Status(IStatus.ERROR, PLUGIN_ID,NLS.bind(Messages.getString("FilesystemVerifier.3"), 
					new Object[] {workspace.getName(), componentHandle.getItemId()}, EMPTY_OBJ_ARRAY), //$NON-NLS-1$ 
					e);
			errors.add(s);
			return;
		}
		
		LoadTree loadTree;
		try {
			loadTree = filesystemService.getFileTreeByVersionable(
					workspace, componentHandle, new IVersionableHandle[] { rootFolder }, -1, true, null, null);
		} catch (TeamRepositoryException e) {
			IStatus s = new Status(IStatus.ERROR, PLUGIN_ID,NLS.bind(Messages.getString("FilesystemVerifier.4"), //$NON-NLS-1$ 
					new Object[] {workspace.getName(), component.getName()}, EMPTY_OBJ_ARRAY), 
					e);
			errors.add(s);
			return;
		}
		
		boolean doneVerifying = false;
		for (FileAreaUpdate update : loadTree.getFileAreaUpdates()) {
			
			if (!(update.item() instanceof IFileItemHandle)) {
				continue;
			}
			IFileContent content = update.getOptionalContent();

			for (int i = 0; i < ranges.length; i++) {
				
				if (content.getRawLength() > ranges[i]) {
					continue;
				}

				// Once a file's bucket is full, the file is not tried against the larger buckets.
				if (filesVerifiedCount[i] >= maxCounts[i]) {
					break;
				}
				
				filesVerifiedCount[i]++;
				
				OutputStream nullStream = new NullOutputStream();
				
				DigestComputingOutputStream outStream;
				try {
					// Content is fetched into a digest stream over a null stream, so sizes and
					// hashes are checked without keeping any bytes.
					outStream = ContentHash.getDigestComputingOutputStream(nullStream);
					
					contentService.fetchContentTrusted(update.afterState(), content.getHash(), outStream);
				} catch (TeamRepositoryException e) {
					IStatus s = new Status(IStatus.ERROR, PLUGIN_ID,NLS.bind(Messages.getString("FilesystemVerifier.5"), //$NON-NLS-1$ 
							new Object[] { workspace.getName(), component.getName(), update.getName()}, EMPTY_OBJ_ARRAY),
							e);
					errors.add(s);
					// A fetch failure is reported and the file is left. It still counts against
					// the bucket quota.
					break;
				}

				ContentHash computedHash  = ContentHash.valueOf(outStream.getFinalDigest());
				
				// A size mismatch is reported in preference to a hash mismatch. Hashes are
				// compared only when the sizes agree.
				if (outStream.getContentSize() != content.getRawLength()) {
					
					IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, NLS.bind(
							Messages.getString("FilesystemVerifier.6"), //$NON-NLS-1$ 
							new Object[] { workspace.getName(), component.getName(), update.getName(),
							content.getRawLength(),
							outStream.getContentSize()}, EMPTY_OBJ_ARRAY)
							);
					errors.add(s);
				} else if (!computedHash.equals(content.getHash())) {
					IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, NLS.bind(
							Messages.getString("FilesystemVerifier.7"), //$NON-NLS-1$ 
							new Object[] { workspace.getName(),
									component.getName(),
									update.getName(),
									content.getHash(),
									computedHash } , EMPTY_OBJ_ARRAY));
					errors.add(s);
				}
				
				if (filesVerifiedCount[i] >= maxCounts[i]) {
				
					doneVerifying = true;
					for (int j = 0; j < ranges.length; j++) {
						doneVerifying &= filesVerifiedCount[j] >= maxCounts[j];
					}
				}
				break;
			}
			
			if (doneVerifying) {
				break;
			}
		}
	}

	/**
	 * Workspaces are read in pages of up to 512. Each page resumes after the last timestamp of the
	 * previous one. Paging stops when a page is empty, has no last timestamp, or the query fails.
	 */
	private List<IWorkspace> getSampleOfWorkspaces(int percentage, List<IStatus> errors) {
		List<IWorkspace> workspaces = new ArrayList<IWorkspace>();
		
		IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY
				.newInstance().setKind(3);

		ItemQueryResult sample = null;
		try {
			sample = services.getScmQueryService().findWorkspaces(criteria, 512 /*matchLimit*/, null);
		} catch (TeamRepositoryException tre) {
			IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString("FilesystemVerifier.8"), tre); //$NON-NLS-1$
			
			errors.add(s);
		}

		int totalCount = 0;
		while (sample != null) {
			int resultSize = sample.getItemHandles().size();

			List<IWorkspaceHandle> toFetch = new ArrayList<IWorkspaceHandle>(resultSize);

			for (int i = 0; i < resultSize; i++) {
				totalCount++;
				 if (shouldIncludeInSample(totalCount, percentage)) {
					 WorkspaceHandle handle = (WorkspaceHandle) sample.getItemHandles().get(i);
					 toFetch.add(handle);
				 }
			}

			IItem[] fetched = null;
			try {
				// If a fetch fails, that page's workspaces are dropped with a warning, but paging
				// continues.
				fetched = services.getRepoItemService()
						.fetchItems(toFetch.toArray(new IWorkspaceHandle[toFetch.size()]), IRepositoryItemService.COMPLETE);
			} catch (TeamRepositoryException e) {
				IStatus s = new Status(IStatus.WARNING, PLUGIN_ID, Messages.getString("FilesystemVerifier.9"),e); //$NON-NLS-1$
				errors.add(s);
			}

			if (fetched != null) {
				for (IItem item : fetched) {
					workspaces.add((IWorkspace) item);
				}
			}
			
			if (sample.getLastTimestamp() == null || sample.getItemHandles().isEmpty()) {
				return workspaces;
			}
			criteria.setModifiedAfterOptional(sample.getLastTimestamp());
			try {
				sample = services.getScmQueryService().findWorkspaces(criteria, 512 /*matchLimit*/, null);
			} catch (TeamRepositoryException e) {
				IStatus s = new Status(IStatus.WARNING, PLUGIN_ID, Messages.getString("FilesystemVerifier.10"), e); //$NON-NLS-1$
				errors.add(s);
				sample = null;
			}
		}

		return workspaces;
	}

	/**
	 * totalCount starts at 1, so the first percentage counts of every ten are taken, as with
	 * components. For example, percentage 3 takes counts 1, 2 and 3 of every ten, and percentage
	 * 10 takes all.
	 */
	private boolean shouldIncludeInSample(int totalCount, int percentage) {
		int mod = (totalCount - 1) % 10;
		if (mod < percentage) {
			return true;
		}
		return false;
	}
}
