package org.belvilix.impl.network.simple;

/**
 * The network address of a simulated host.
 */
public record SimpleNetID(int id) {
}
