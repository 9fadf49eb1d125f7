package com.ibm.team.filesystem.service.internal.rest;

/**
 * The raw HTTP service that answers a file's content by its path or id in a workspace
 * component. It has no members of its own: its requests arrive through perform_GET.
 */
public interface IFilesystemContentService {
}
