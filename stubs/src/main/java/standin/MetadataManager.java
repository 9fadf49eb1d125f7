// Stand-in for the host: the metadata manager, which exports and imports file contents through the metadata provider of their model.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;

/**
 * A file's content is exported as one record: whether it has properties, the properties that the
 * provider writes (length first), the size and the bytes. The import reads such a record for a
 * file, passes the bytes through the provider's validating stream and stores them under the
 * content's hash; the repository keeps no properties beside the bytes, so they are skipped there.
 * The provider of a model is made once by the registered factory. This manager is also the
 * mapping service that the providers are given (they call nothing on it).
 */
public final class MetadataManager implements IComponentMetadataProviderManagerService, IMappingService {

    private final Repository repository;
    private final Function<Class<?>, Object> services;
    private final Map<String, AbstractVersionableMetadataProvider> providers = new HashMap<>();

    public MetadataManager(Repository repository, Function<Class<?>, Object> services) {
        this.repository = repository;
        this.services = services;
    }

    public void exportContent(FileItem file, DataOutputStream out) throws TeamRepositoryException, IOException {
        AbstractVersionableMetadataProvider provider = providerOf(file);
        VersionedContent content = (VersionedContent) file.getContent();
        boolean hasProperties = provider.hasProperties(content);
        ByteArrayOutputStream properties = new ByteArrayOutputStream();
        if (hasProperties) {
            DataOutputStream d = new DataOutputStream(properties);
            call(provider, "writeContentProperties", new Class<?>[] { VersionedContent.class, DataOutputStream.class }, content, d); //$NON-NLS-1$
            d.flush();
        }
        byte[] bytes = repository.content(file.getContent().getHash());
        out.writeBoolean(hasProperties);
        if (hasProperties) {
            out.writeInt(properties.size());
            properties.writeTo(out);
        }
        out.writeLong(bytes.length);
        out.write(bytes);
    }

    public void importContent(FileItem file, DataInputStream in) throws TeamRepositoryException, IOException {
        AbstractVersionableMetadataProvider provider = providerOf(file);
        if (in.readBoolean())
            in.skipNBytes(in.readInt());
        byte[] bytes = new byte[(int) in.readLong()];
        in.readFully(bytes);
        InputStream checked = provider.wrapWithValidatingInputStreamForImport(new ByteArrayInputStream(bytes), (VersionedContent) file.getContent());
        repository.storeContent(file.getContent().getHash(), file.getContent().getRawLength(), checked.readAllBytes());
    }

    /** The provider of the file's model, which must list the file's class among its versionable ones. */
    @SuppressWarnings("unchecked")
    private synchronized AbstractVersionableMetadataProvider providerOf(FileItem file) throws TeamRepositoryException, IOException {
        String modelURI = file.eClass().getEPackage().getNsURI();
        AbstractVersionableMetadataProvider provider = providers.get(modelURI);
        if (provider == null) {
            IComponentMetadataProviderFactoryService factory = (IComponentMetadataProviderFactoryService) services.apply(IComponentMetadataProviderFactoryService.class);
            provider = (AbstractVersionableMetadataProvider) factory.createProvider(modelURI);
            providers.put(modelURI, provider);
        }
        Collection<Object> classes = (Collection<Object>) call(provider, "getVersionableEClasses", new Class<?>[0]); //$NON-NLS-1$
        if (!classes.contains(file.eClass()))
            throw new TeamRepositoryException("The metadata provider of " + modelURI + " does not cover " + file.eClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
        return provider;
    }

    /** Calls one of the provider's protected members, as the host's own package may; its exceptions pass through. */
    private static Object call(AbstractVersionableMetadataProvider provider, String name, Class<?>[] types, Object... args)
            throws TeamRepositoryException, IOException {
        try {
            Method m = AbstractVersionableMetadataProvider.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(provider, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TeamRepositoryException)
                throw (TeamRepositoryException) cause;
            if (cause instanceof IOException)
                throw (IOException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
