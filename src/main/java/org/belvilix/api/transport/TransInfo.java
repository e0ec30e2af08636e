package org.belvilix.api.transport;

/**
 * The address a node is reached at.
 */
public interface TransInfo {
}
