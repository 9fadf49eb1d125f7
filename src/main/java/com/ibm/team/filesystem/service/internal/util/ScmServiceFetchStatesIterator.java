package com.ibm.team.filesystem.service.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IScmItemService;

/**
 * <p>
 * Utility class for paging through calls to IScmItemService.fetchStates(...)
 * </p>
 *
 */
public class ScmServiceFetchStatesIterator implements IItemServiceIterator {

	private IScmItemService itemService = null;
	private IVersionableHandle[] versionableHandles = null;
	private String[] properties = null;

	private IItem[] result = new IItem[0];
	private int pagesIndex = -1;
	private int resultIndex = 0;
	private int numberOfPages = 0;
	private Object lock = new Object();

	/**
	 * The constructor
	 *
	 * @param itemService
	 * @param stateHandles
	 */
	public ScmServiceFetchStatesIterator(IScmItemService itemService, IVersionableHandle[] stateHandles, String[] properties) {
		super();
		if (itemService == null) {
			throw new IllegalArgumentException("An IScmItemService instance must be provided."); //$NON-NLS-1$
		}
		this.itemService = itemService;
		if (stateHandles == null) {
			throw new IllegalArgumentException("Versionable State Handles must be provided."); //$NON-NLS-1$
		}
		this.versionableHandles = stateHandles;
		this.properties = properties;
		// Pages are the ceiling of handles over 2048; 5000 handles give 3 pages, the last holding
		// 904.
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
			// On the last page, consumed results are checked against the handle count (4096 +
			// resultIndex < 5000), assuming one item per handle.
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
	 * Gets the next page of results from the scm item service
	 */
	private void getNextPage() throws TeamRepositoryException {
		// This is reached with the lock already held by next, which Java monitors allow for the
		// same thread.
		synchronized (lock) {
			int size = 2048;
			int startIndex = (pagesIndex + 1) * 2048;
			if (startIndex + 2048 > versionableHandles.length) {
				size = versionableHandles.length - startIndex;
			}
			IVersionableHandle[] pagedHandles = new IVersionableHandle[size];
			if (pagedHandles.length > 0) {
				System.arraycopy(versionableHandles, startIndex, pagedHandles, 0, size);
				// A failed fetch throws before the indices change, so the same page is retried on
				// the next call.
				this.result = itemService.fetchStates(pagedHandles, properties);
				resultIndex = 0;
				pagesIndex++;
			} else {
				result = new IItem[0];
			}
		}
	}
}
