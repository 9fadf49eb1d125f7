// Stand-in for the host: the stored content of a versionable.
package com.ibm.team.scm.common.internal;

public interface VersionedContent {
}
