package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.math.BigInteger;

/**
 * The key a value is stored under, in the same space as the IDs.
 */
public class KademliaOverlayKey {

    private final BigInteger uniqueValue;

    public KademliaOverlayKey(BigInteger uniqueValue) {
        this.uniqueValue = uniqueValue;
    }

    public BigInteger getUniqueValue() {
        return this.uniqueValue;
    }

    @Override
    public boolean equals(Object other) {
        // By value, so a key rebuilt from the same number finds the stored value; an ID of equal
        // value is never equal to it.
        return other instanceof KademliaOverlayKey
                && this.uniqueValue.equals(((KademliaOverlayKey) other).uniqueValue);
    }

    @Override
    public int hashCode() {
        return this.uniqueValue.hashCode();
    }

}
