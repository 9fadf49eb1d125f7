// Stand-in for the host: names another repository (where a remote workspace lives).
package com.ibm.team.scm.common.internal.dto;

public class RemoteRepoDescriptor {

    private final String repositoryURL;

    public RemoteRepoDescriptor(String repositoryURL) {
        this.repositoryURL = repositoryURL;
    }

    public String getRepositoryURL() {
        return repositoryURL;
    }
}
