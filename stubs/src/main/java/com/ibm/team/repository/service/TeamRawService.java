// Stand-in for the host: the base of services that answer raw HTTP requests.
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The host hands each request to the perform_ method of its HTTP method, with the path below the
 * service's mount point and no leading slash. A method that a service does not override answers
 * 405 (Method Not Allowed).
 */
public abstract class TeamRawService extends AbstractService {

    private static volatile String repositoryURL;

    /** Sets the repository's base URL, which every raw service reports. */
    public static void setRepositoryURL(String url) {
        repositoryURL = url;
    }

    /** The repository's base URL, or null when the host has not set one. */
    public String getRepositoryURL() {
        return repositoryURL;
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, TeamRepositoryException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, TeamRepositoryException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, TeamRepositoryException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
