// Stand-in for the host: the service that keeps the server's usage counters.
package com.ibm.team.repository.service.internal.counters;

public interface ICounterService {

    /** The counter of that group, name and facet; created the first time, the same one after. */
    IRangeCounter createRangeCounter(String group, String name, String facet);

    /** Adds one value (one request's byte count) to the counter. */
    void updateCounter(IRangeCounter counter, long value);
}
