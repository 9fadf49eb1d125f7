// Stand-in for the host: one XML element of a process configuration (such as an advisor's settings).
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {

    /** The element's name. */
    String getName();

    /** The value of the named attribute, or null when the element has none. */
    String getAttribute(String name);

    /** The child elements, in document order. */
    IProcessConfigurationElement[] getChildren();
}
