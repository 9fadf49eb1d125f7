// Stand-in for the host: the service that manages the component metadata providers.
package com.ibm.team.repository.service.internal;

/** Only handed to the metadata providers that the factories make. */
public interface IComponentMetadataProviderManagerService {
}
