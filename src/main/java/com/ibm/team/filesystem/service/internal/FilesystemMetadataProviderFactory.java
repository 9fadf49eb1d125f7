/*
 * Supplies the metadata provider the repository uses for filesystem file items. createProvider
 * builds an anonymous AbstractVersionableMetadataProvider from the component metadata manager and
 * mapping services of this service and the given model URI. That provider names FileItem as its
 * only versionable EClass, reports properties for every content, and hands property writing and
 * import stream wrapping to FileContentService.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.ecore.EClass;

public class FilesystemMetadataProviderFactory extends AbstractService implements
		IComponentMetadataProviderFactoryService {

	/**
	 * A new provider is built on each call, and the two services are looked up at that moment
	 * rather than kept in fields.
	 */
	public IComponentMetadataProvider createProvider(String modelURI) {
		return new AbstractVersionableMetadataProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), modelURI) {
			protected Collection<EClass> getVersionableEClasses() {
				return Collections.singletonList(FilesystemPackage.eINSTANCE
						.getFileItem());
			}
			
			@Override
			public boolean hasProperties(VersionedContent content) {
				return true;
			}
			
			@Override
			protected void writeContentProperties(VersionedContent content,
					DataOutputStream out) throws TeamRepositoryException,
					IOException {
				if(content instanceof FileContent) {
					FileContent c = (FileContent) content;
					
					// Validation runs before writing, so any failure it raises ends the call
					// before FileContentService puts anything on out.
					FileContentProperties context = new FileContentProperties(c);
					context.validateForStore();
					FileContentService.writeContentProperties(context, out);
				} else {
					// Any other VersionedContent subtype gets an unchecked exception, outside the
					// declared TeamRepositoryException and IOException.
					throw new IllegalArgumentException("Must be called with FileContent");
				}
				
			}
			
			@Override
			public InputStream wrapWithValidatingInputStreamForImport(
					InputStream in, VersionedContent content)
					throws TeamRepositoryException, IOException {
				// The cast is unconditional, so content that is not a FileContent fails with
				// ClassCastException before FileContentService is reached.
				return FileContentService.wrapWithValidatingInputStreamForImport(in, (FileContent) content);
			}
			
		};
	}
	
}
