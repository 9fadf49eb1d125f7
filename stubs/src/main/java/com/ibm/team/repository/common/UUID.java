// Stand-in for the host: the repository's unique identifier value.
package com.ibm.team.repository.common;

/** An immutable unique identifier, written as text. */
public final class UUID {

    private final String value;

    private UUID(String value) {
        this.value = value;
    }

    public static UUID generate() {
        return new UUID("_" + java.util.UUID.randomUUID().toString().replace("-", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static UUID valueOf(String value) {
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException("Not a UUID: " + value); //$NON-NLS-1$
        return new UUID(value);
    }

    public String getUuidValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUID && ((UUID) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
