// Stand-in for the host: the base of the metadata providers of versionable types and their content.
package com.ibm.team.scm.service.metadata;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.internal.VersionedContent;

public abstract class AbstractVersionableMetadataProvider implements IComponentMetadataProvider {

    /** The stand-in's metadata manager calls the provider directly and needs none of these kept. */
    protected AbstractVersionableMetadataProvider(IComponentMetadataProviderManagerService manager,
            IMappingService mappingService, String modelURI) {
    }

    /** The versionable classes this provider covers. */
    protected abstract Collection<EClass> getVersionableEClasses();

    /** Whether the content carries properties (written by writeContentProperties). */
    public abstract boolean hasProperties(VersionedContent content);

    /** Writes the content's properties in the layout that storeContent receives. */
    protected abstract void writeContentProperties(VersionedContent content, DataOutputStream out)
            throws TeamRepositoryException, IOException;

    /** Wraps imported content bytes in a stream that checks them against the content's properties. */
    public abstract InputStream wrapWithValidatingInputStreamForImport(InputStream in, VersionedContent content)
            throws TeamRepositoryException, IOException;
}
