// Stand-in for the host: the counter service, which sums the values reported to each named counter.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

public class Counters implements ICounterService {

    private static final class Counter implements IRangeCounter {
        long total;
    }

    private final Map<String, Counter> counters = new LinkedHashMap<>();

    public synchronized IRangeCounter createRangeCounter(String group, String name, String facet) {
        return counters.computeIfAbsent(group + "/" + name + "/" + facet, k -> new Counter()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public synchronized void updateCounter(IRangeCounter counter, long value) {
        ((Counter) counter).total += value;
    }
}
