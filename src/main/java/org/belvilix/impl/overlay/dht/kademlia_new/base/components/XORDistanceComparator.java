/*
 * Orders contacts by the XOR of their ID with the reference, compared as BigInteger, nearest
 * first. E.g. reference 1110 puts 1111 at distance 1 before 1010 at 4. Equal IDs compare as 0.
 */
package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.math.BigInteger;
import java.util.Comparator;

public class XORDistanceComparator implements Comparator<KademliaOverlayContact> {

    private KademliaOverlayID reference;

    public XORDistanceComparator(KademliaOverlayID reference) {
        this.reference = reference;
    }

    @Override
    public int compare(KademliaOverlayContact t0, KademliaOverlayContact t1) {
        BigInteger distanceT0 = t0.getOverlayID().getUniqueValue().xor(this.reference.getUniqueValue());
        BigInteger distanceT1 = t1.getOverlayID().getUniqueValue().xor(this.reference.getUniqueValue());
        return distanceT0.compareTo(distanceT1);
    }

}
