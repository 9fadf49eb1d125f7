// Stand-in for the host: HTTP helpers of the content services.
package com.ibm.team.scm.service.internal.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.TeamRepositoryException;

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
        if (response.isCommitted())
            return;
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        response.reset();
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
        response.setContentLength(body.length);
        OutputStream out;
        try {
            out = response.getOutputStream();
        } catch (IllegalStateException e) {
            // The service already wrote through the response's writer.
            response.getWriter().write(message);
            response.getWriter().flush();
            return;
        }
        out.write(body);
        out.flush();
    }
}
