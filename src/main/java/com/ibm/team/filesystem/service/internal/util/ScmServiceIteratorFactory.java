/*
 * A single shared factory, with a private constructor, whose methods each construct the matching
 * iterator from their arguments. The choice of method decides which service call backs the
 * iteration: states fetched by handle through the item service, items read through a configuration
 * provider with the SCM service, or items read through a configuration handle with the filesystem
 * SCM service. The last two also take synchronization times.
 */
package com.ibm.team.filesystem.service.internal.util;

import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.IScmFsService;

/**
 * <p>
 * Creates the iterators that page through the SCM services' batch calls.
 * </p>
 */
public class ScmServiceIteratorFactory {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final ScmServiceIteratorFactory INSTANCE = new ScmServiceIteratorFactory();

	private ScmServiceIteratorFactory() {
	}

	public IItemServiceIterator createFetchStatesIterator(IScmItemService itemService,
			IVersionableHandle[] stateHandles, String[] properties) {
		return new ScmServiceFetchStatesIterator(itemService, stateHandles, properties);
	}

	public IItemServiceIterator createConfigurationFetchIterator(IScmService scmService,
			ServiceConfigurationProvider configProvider, IVersionableHandle[] stateHandles, String[] properties,
			ISynchronizationTimes[] syncTimes) {
		return new ScmServiceConfigurationFetchIterator(scmService, configProvider, stateHandles, properties, syncTimes);
	}

	public IItemServiceIterator createRetrieveItemsFromConfigIterator(IScmFsService scmService,
			ConfigurationHandle configHandle, IVersionableHandle[] stateHandles, String[] properties,
			ISynchronizationTimes[] syncTimes) {
		return new ScmServiceRetrieveItemsFromConfigIterator(scmService, configHandle, stateHandles, properties, syncTimes);
	}
}
