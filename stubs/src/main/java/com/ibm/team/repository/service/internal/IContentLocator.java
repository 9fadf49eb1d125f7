// Stand-in for the host: finds the bytes of old-model content during a migration.
package com.ibm.team.repository.service.internal;

import java.io.IOException;
import java.io.InputStream;

public interface IContentLocator {

    /** A fresh stream, from the start, over the content with that id (a UUID string). */
    InputStream getInputStream(String contentId) throws IOException;
}
