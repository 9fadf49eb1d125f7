// Stand-in for the host: a service that makes the metadata provider of a model.
package com.ibm.team.repository.service.internal;

public interface IComponentMetadataProviderFactoryService {

    IComponentMetadataProvider createProvider(String modelURI);
}
