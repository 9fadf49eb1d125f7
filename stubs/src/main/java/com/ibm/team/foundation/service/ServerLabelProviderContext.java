// Stand-in for the host: the context the server hands to label providers.
package com.ibm.team.foundation.service;

/** Opaque to the label providers; the host makes one for each request. */
public class ServerLabelProviderContext {
}
