package org.belvilix.api.common;

/**
 * The simulated machine a node runs on.
 */
public interface Host {
}
