// Stand-in for the host: the client-facing content service (its name labels the content GET counters).
package com.ibm.team.scm.common;

public interface IVersionedContentService {
}
