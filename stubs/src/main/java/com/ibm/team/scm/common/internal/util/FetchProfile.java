// Stand-in for the host: which properties of items to fetch.
package com.ibm.team.scm.common.internal.util;

import java.util.Collection;

public final class FetchProfile {

    private final Collection<String> properties;

    private FetchProfile(Collection<String> properties) {
        this.properties = properties;
    }

    /** Every property. */
    public static FetchProfile createFullProfile() {
        return new FetchProfile(null);
    }

    /** The properties to fetch; null for all of them. */
    public Collection<String> getProperties() {
        return properties;
    }
}
