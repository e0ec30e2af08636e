package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.util.Random;

public class KademliaIDUtils {

    /**
     * IDs written in fewer bits are read with leading zeros up to this width.
     */
    private static final int KADEMLIA_ID_BITS = 160;

    /**
     * One shared instance, so all callers draw from one Random.
     */
    private static final KademliaIDUtils instance = new KademliaIDUtils();

    private final Random random = new Random();

    public static KademliaIDUtils getInstance() {
        return instance;
    }

    /**
     * @return the prefix followed by random bits up to KADEMLIA_ID_BITS bits: a random ID in the
     *         range of the bucket with that prefix
     */
    public String getKademliaIDString(String prefix) {
        StringBuilder bits = new StringBuilder(prefix);
        // A prefix of 160 bits or more comes back unchanged.
        while (bits.length() < KADEMLIA_ID_BITS) {
            bits.append(this.random.nextBoolean() ? '1' : '0');
        }
        return bits.toString();
    }

    /**
     * @return the ID's KADEMLIA_ID_BITS bits with their leading zeros: the bit string the routing
     *         tree's prefixes are read from
     */
    public String getKademliaIDString(KademliaOverlayID id) {
        StringBuilder bits = new StringBuilder(id.getUniqueValue().toString(2));
        // ID 3, for instance, becomes 158 zeros followed by "11".
        while (bits.length() < KADEMLIA_ID_BITS) {
            bits.insert(0, '0');
        }
        return bits.toString();
    }

}
