// Stand-in for the host: the service that maps model types for the metadata providers.
package com.ibm.team.repository.service.internal;

/** Only handed to the metadata providers that the factories make. */
public interface IMappingService {
}
