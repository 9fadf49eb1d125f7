package com.ibm.team.filesystem.service.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

/**
 * <p>
 * Utility class for paging through calls to IScmService.configurationFetch(...)
 * </p>
 *
 */
public class ScmServiceConfigurationFetchIterator implements IItemServiceIterator {

	private IScmService scmService = null;
	private IVersionableHandle[] versionableHandles = null;
	private ISynchronizationTimes[] syncTimes = null;
	private ServiceConfigurationProvider configProvider;
	private String[] properties = null;

	private IItem[] result = new IItem[0];
	private int pagesIndex = -1;
	private int resultIndex = 0;
	private int numberOfPages = 0;
	private Object lock = new Object();

	/**
	 * The constructor
	 * 
	 * @param scmService
	 * @param stateHandles
	 */
	public ScmServiceConfigurationFetchIterator(IScmService scmService, ServiceConfigurationProvider configProvider,
			IVersionableHandle[] stateHandles, String[] properties, ISynchronizationTimes[] syncTimes) {
		super();
		if (scmService == null) {
			throw new IllegalArgumentException("An IScmService instance must be provided."); //$NON-NLS-1$
		}
		this.scmService = scmService;
		if (stateHandles == null) {
			throw new IllegalArgumentException("Auditable State Handles must be provided."); //$NON-NLS-1$
		}
		this.versionableHandles = stateHandles;
		if (configProvider == null) {
			throw new IllegalArgumentException("Configuration provider must be provided."); //$NON-NLS-1$
		}
		this.configProvider = configProvider;
		this.properties = properties;
		this.syncTimes = syncTimes;
		// Pages are the ceiling of handles over 2048. For example, 5000 handles give two full
		// pages plus one of 904, so 3 pages.
		numberOfPages = versionableHandles.length / 2048;
		if (versionableHandles.length % 2048 != 0) {
			numberOfPages += 1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.repository.service.IItemServiceIterator#hasNext()
	 */
	public boolean hasNext() {
		synchronized (lock) {
			if (versionableHandles.length == 0) {
				return false;
			}
			if (pagesIndex < numberOfPages - 1) {
				return true;
			}
			// On the last fetched page, consumed results are compared with the handle count; for
			// 5000 handles that is 4096 + resultIndex < 5000. This relies on each fetch returning
			// one item per handle.
			return ((pagesIndex * 2048) + resultIndex) < versionableHandles.length;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.repository.service.IItemServiceIterator#next()
	 */
	public IItem next() throws TeamRepositoryException {
		synchronized (lock) {
			// Past the last handle next throws, so check hasNext first: getNextPage throws
			// NegativeArraySizeException or, when the handle count is a multiple of 2048, leaves an
			// empty result and the read below throws ArrayIndexOutOfBoundsException.
			if (resultIndex == result.length) {
				getNextPage();
			}
			return result[resultIndex++];
		}
	}

	/*
	 * Gets the next page of results from the scm service
	 */
	private void getNextPage() throws TeamRepositoryException {
		synchronized (lock) {
			int size = 2048;
			int startIndex = (pagesIndex + 1) * 2048;
			if (startIndex + 2048 > versionableHandles.length) {
				size = versionableHandles.length - startIndex;
			}
			IVersionableHandle[] pagedHandles = new IVersionableHandle[size];
			if (pagedHandles.length > 0) {
				System.arraycopy(versionableHandles, startIndex, pagedHandles, 0, size);
				// The indices change only after the fetch returns, so a thrown
				// TeamRepositoryException leaves the iterator on the same page for the next call.
				this.result = scmService.configurationFetch(configProvider, pagedHandles, properties,
						syncTimes, null);
				resultIndex = 0;
				pagesIndex++;
			} else {
				result = new IItem[0];
			}
		}
	}
}
