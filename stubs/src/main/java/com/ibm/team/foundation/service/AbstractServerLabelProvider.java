// Stand-in for the host: the base of the server's label providers (text and icon for an element).
package com.ibm.team.foundation.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractServerLabelProvider extends AbstractService {

    /** The label of the element, or null when the provider does not know it. */
    public abstract String getText(ServerLabelProviderContext context, Object element) throws TeamRepositoryException;

    /** The URL of the element's icon, or null when the provider does not know it. */
    public abstract URL getImageUrl(Object element) throws TeamRepositoryException;

    /**
     * The URL of a resource inside a bundle: bundleentry://bundleId/path. The stand-in opens it
     * from the class path (the path without its leading slash).
     */
    protected URL getBundleResourceUrl(String bundleId, String path) throws TeamRepositoryException {
        String resource = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
        try {
            return new URL(null, "bundleentry://" + bundleId + "/" + resource, new URLStreamHandler() { //$NON-NLS-1$ //$NON-NLS-2$
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URL found = AbstractServerLabelProvider.class.getClassLoader().getResource(resource);
                    if (found == null)
                        throw new FileNotFoundException(u.toString());
                    return found.openConnection();
                }
            });
        } catch (MalformedURLException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
