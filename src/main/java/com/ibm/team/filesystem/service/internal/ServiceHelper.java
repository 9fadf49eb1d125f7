package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.Log;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IScmQueryService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Gives the operations the host services of the service that created it. Each service is looked
 * up when it is asked for, so a helper may be made before the host has registered them all.
 */
public class ServiceHelper {

	private final AbstractService service;

	public ServiceHelper(AbstractService service) {
		this.service = service;
	}

	public IScmService getScmService() {
		return service.getService(IScmService.class);
	}

	public IScmFsService getScmFsService() {
		return service.getService(IScmFsService.class);
	}

	public IScmItemService getScmItemService() {
		return service.getService(IScmItemService.class);
	}

	public IRepositoryItemService getRepoItemService() {
		return service.getService(IRepositoryItemService.class);
	}

	public IScmQueryService getScmQueryService() {
		return service.getService(IScmQueryService.class);
	}

	public IServerSideVersionedContentService getContentService() {
		return service.getService(IServerSideVersionedContentService.class);
	}

	public IFilesystemService getFileSystemService() {
		return service.getService(IFilesystemService.class);
	}

	public Log getLog() {
		return service.getLog();
	}

	/**
	 * Ends the operation when the client has cancelled it. A null monitor is never cancelled.
	 */
	public void checkCancelled(IRepositoryProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
