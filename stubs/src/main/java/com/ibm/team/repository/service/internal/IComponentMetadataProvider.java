// Stand-in for the host: the metadata provider of one component model.
package com.ibm.team.repository.service.internal;

/** Made by an IComponentMetadataProviderFactoryService for one model URI. */
public interface IComponentMetadataProvider {
}
