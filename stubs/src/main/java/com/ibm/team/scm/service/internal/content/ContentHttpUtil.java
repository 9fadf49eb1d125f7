// Stand-in for the host: HTTP helpers of the content services.
package com.ibm.team.scm.service.internal.content;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;

public final class ContentHttpUtil {

    private ContentHttpUtil() {
    }

    /**
     * Answers the request with the given status and the exception's message (its class name when
     * it has none) as a plain-text body. Once the response is committed, nothing can be changed and
     * nothing is written.
     */
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL,
            TeamRepositoryException error, int status) throws IOException {
        ServerHttpUtil.writeError(response, status, error);
    }
}
