// Stand-in for the host: the repository's message formatting helper.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NLS {

    private NLS() {
    }

    /** Binds the message's {0}, {1}, ...: to the elements of binding when it is an Object[], else {0} to binding. */
    public static String bind(String message, Object binding) {
        return bind(message, binding, new Object[0]);
    }

    /** As bind(String, Object), with the elements of more following those of binding. */
    public static String bind(String message, Object binding, Object[] more) {
        List<Object> args = new ArrayList<>();
        if (binding instanceof Object[])
            args.addAll(Arrays.asList((Object[]) binding));
        else
            args.add(binding);
        if (more != null)
            args.addAll(Arrays.asList(more));
        return org.eclipse.osgi.util.NLS.bind(message, args.toArray());
    }
}
