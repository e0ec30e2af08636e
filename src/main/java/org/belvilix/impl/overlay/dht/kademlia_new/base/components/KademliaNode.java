package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.util.HashMap;
import java.util.Map;

import org.belvilix.api.common.Host;
import org.belvilix.api.overlay.dht.DHTObject;
import org.belvilix.api.transport.TransInfo;

/**
 * A Kademlia node with its routing table and store. The simulated network lives here: every node
 * created is reachable at its contact's address.
 */
public class KademliaNode {

    /**
     * K: buckets hold up to 20 contacts, and lookups ask for and return up to 20.
     */
    public static final int KADEMLIA_BUCKET_SIZE = 20;
    /**
     * A contact failing this many times is replaced once a contact waits in the replacement cache.
     */
    public static final int KADEMLIA_STALE_TIMEOUT = 5;

    /**
     * Static, so every node in the JVM shares it, across tests too; a node built at a used address
     * replaces the one there.
     */
    private static final Map<TransInfo, KademliaNode> network = new HashMap<>();

    private final KademliaOverlayContact nodeContact;
    private final Map<KademliaOverlayKey, DHTObject> store = new HashMap<>();
    private final KademliaOverlayRoutingTable routingTable;

    public KademliaNode(Host host, KademliaOverlayContact nodeContact) {
        // Set before the table is built, since the table starts out holding the own contact.
        this.nodeContact = nodeContact;
        this.routingTable = new KademliaOverlayRoutingTable(this);
        // From here on, requests sent to this address reach this node.
        network.put(nodeContact.getTransInfo(), this);
    }

    /**
     * @return the node reachable at the address, or null where no node is
     */
    public static KademliaNode getNode(TransInfo address) {
        return network.get(address);
    }

    public KademliaOverlayContact getNodeContact() {
        return this.nodeContact;
    }

    public Map<KademliaOverlayKey, DHTObject> getStore() {
        return this.store;
    }

    public KademliaOverlayRoutingTable getRoutingTable() {
        return this.routingTable;
    }

}
