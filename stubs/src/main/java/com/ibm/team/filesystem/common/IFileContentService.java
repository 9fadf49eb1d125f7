// Stand-in for the host: the service that stores and serves file contents over HTTP.
package com.ibm.team.filesystem.common;

public interface IFileContentService {
}
