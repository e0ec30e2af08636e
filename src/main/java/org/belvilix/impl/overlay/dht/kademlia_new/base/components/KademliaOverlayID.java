package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.math.BigInteger;

import org.belvilix.api.overlay.OverlayID;

/**
 * A Kademlia ID in a space of 160 bits; its string form is its bit string without leading zeros.
 */
public class KademliaOverlayID implements OverlayID {

    private final BigInteger uniqueValue;

    public KademliaOverlayID(BigInteger uniqueValue) {
        this.uniqueValue = uniqueValue;
    }

    /**
     * For example, 0b1000 gives the same ID as "1000".
     */
    public KademliaOverlayID(int uniqueValue) {
        this(BigInteger.valueOf(uniqueValue));
    }

    /**
     * @param bits
     *            the ID in base 2, such as "11" for 3
     */
    public KademliaOverlayID(String bits) {
        // Characters other than 0 and 1 throw NumberFormatException.
        this(new BigInteger(bits, 2));
    }

    public BigInteger getUniqueValue() {
        return this.uniqueValue;
    }

    @Override
    public int compareTo(OverlayID other) {
        // Numeric order, not XOR distance; another OverlayID type throws ClassCastException.
        return this.uniqueValue.compareTo(((KademliaOverlayID) other).uniqueValue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KademliaOverlayID
                && this.uniqueValue.equals(((KademliaOverlayID) other).uniqueValue);
    }

    @Override
    public int hashCode() {
        return this.uniqueValue.hashCode();
    }

    @Override
    public String toString() {
        // Leading zeros drop, so 0b0011 prints "11" and zero prints "0".
        return this.uniqueValue.toString(2);
    }

}
