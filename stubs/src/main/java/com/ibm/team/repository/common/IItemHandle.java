// Stand-in for the host: a reference to an item, and optionally to one of its states.
package com.ibm.team.repository.common;

public interface IItemHandle {

    UUID getItemId();

    /** The state id, or null for a handle on the item's current state. */
    UUID getStateId();

    boolean hasStateId();

    /** True when the object carries the whole state, not just the ids. */
    boolean hasFullState();

    boolean sameItemId(IItemHandle other);

    boolean sameStateId(IItemHandle other);

    IItemType getItemType();
}
