// Stand-in for the host: the SCM's internal content service, which stores content whose hash and size are known before its bytes.
package standin;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

public class InternalContentService implements IScmInternalServerSideContentService {

    private final Repository repository;

    public InternalContentService(Repository repository) {
        this.repository = repository;
    }

    /** The repository refuses bytes that do not match the hash and size; it keeps no deltas, so the hint goes unused. */
    public void storeContentInTransaction(ContentHash hash, long size, ContentHash predecessorHint, InputStream in)
            throws TeamRepositoryException, IOException {
        repository.storeContent(hash, size, in.readAllBytes());
    }
}
