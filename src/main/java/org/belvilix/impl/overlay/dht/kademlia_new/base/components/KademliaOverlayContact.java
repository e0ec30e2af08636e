package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import org.belvilix.api.common.Host;
import org.belvilix.api.overlay.OverlayContact;
import org.belvilix.api.transport.TransInfo;

/**
 * A node's ID and address; contacts with the same ID are the same contact.
 */
public class KademliaOverlayContact implements OverlayContact {

    private final KademliaOverlayID overlayID;
    private final TransInfo transInfo;

    /**
     * @param host
     *            the node's host; the simulation reads nothing from it
     */
    public KademliaOverlayContact(KademliaOverlayID overlayID, TransInfo transInfo, Host host) {
        this.overlayID = overlayID;
        this.transInfo = transInfo;
    }

    @Override
    public KademliaOverlayID getOverlayID() {
        return this.overlayID;
    }

    public TransInfo getTransInfo() {
        return this.transInfo;
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores the address: two contacts with one ID and different addresses count as
        // one.
        return other instanceof KademliaOverlayContact
                && this.overlayID.equals(((KademliaOverlayContact) other).overlayID);
    }

    @Override
    public int hashCode() {
        // Hashes the ID alone, matching equals.
        return this.overlayID.hashCode();
    }

}
