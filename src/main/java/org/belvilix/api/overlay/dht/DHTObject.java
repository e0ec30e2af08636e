package org.belvilix.api.overlay.dht;

/**
 * A value stored in a DHT.
 */
public interface DHTObject {
}
