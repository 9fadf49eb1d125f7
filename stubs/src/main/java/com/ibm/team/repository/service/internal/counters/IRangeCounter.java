// Stand-in for the host: a counter of values (such as byte counts) kept by ICounterService.
package com.ibm.team.repository.service.internal.counters;

/** A token naming one counter; it is handed back to ICounterService.updateCounter. */
public interface IRangeCounter {
}
