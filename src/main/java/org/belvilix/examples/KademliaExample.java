/*
 * Builds five simulated nodes, seeds node 1000's table and store by hand, and lets the simulator
 * run queued events between prints. The nodes share the static simulator clock and the static
 * address map each KademliaNode registers in, so every node is built before any contact is added.
 * IDs print as bit strings without leading zeros.
 */
package org.belvilix.examples;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.TreeSet;

import org.belvilix.api.common.Host;
import org.belvilix.api.overlay.dht.DHTObject;
import org.belvilix.impl.common.DefaultHost;
import org.belvilix.impl.network.simple.SimpleNetID;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayID;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayKey;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayRoutingTable;
import org.belvilix.impl.simengine.Simulator;
import org.belvilix.impl.transport.DefaultTransInfo;

/**
 * Five nodes with 4-bit IDs: one stores a value and meets the others, and one that knows a single
 * contact refreshes its table after an hour.
 */
public class KademliaExample {

    /** One second of simulated time, in microseconds. */
    private static final long SECOND = 1000L * 1000;

    public static void main(String[] args) {
        // IDs are read in base 2, so 1000 is 8 and 1111 is 15; padded to 160 bits, all five share
        // their first 156 bits.
        String[] ids = { "1000", "1100", "1010", "1001", "1111" };
        KademliaNode[] nodes = new KademliaNode[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Host host = new DefaultHost();
            // Addresses SimpleNetID(1) to (5) on port 4000 all differ, so each node gets its own
            // entry in the shared address map.
            nodes[i] = new KademliaNode(host, new KademliaOverlayContact(
                    new KademliaOverlayID(ids[i]),
                    DefaultTransInfo.getTransInfo(new SimpleNetID(i + 1), (short) 4000), host));
        }

        // 1011 is 11; by XOR its distances to the five IDs are 3, 7, 1, 2 and 4, so node 1010 lies
        // nearest.
        KademliaOverlayKey key = new KademliaOverlayKey(new BigInteger("1011", 2));
        nodes[0].getStore().put(key, new DHTObject() {
        });
        KademliaOverlayRoutingTable table = nodes[0].getRoutingTable();
        // Indexes 1 to 3 only: node 1111 stays unknown to node 1000.
        for (int i = 1; i < 4; i++) {
            table.addContact(nodes[i].getNodeContact());
        }
        // runUntil moves the clock a full second on even when nothing is queued; a request and its
        // answer take 100 ms of it.
        Simulator.runUntil(Simulator.getCurrentTime() + SECOND);
        System.out.println("Node 1000 knows " + ids(table.allContacts()));
        // By XOR, 1100 and 1010 lie at 2 and 4 from 1110, nearer than 1000 at 6 and 1001 at 7.
        System.out.println("Its 2 closest to 1110: "
                + ids(table.getClosest(2, new KademliaOverlayID("1110"))));
        ArrayList<String> holders = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Keys compare by numeric value, so any node's entry under 11 matches.
            if (nodes[i].getStore().containsKey(key)) {
                holders.add(ids[i]);
            }
        }
        System.out.println("Value under key 1011 stored at " + holders);

        KademliaOverlayRoutingTable newcomer = nodes[4].getRoutingTable();
        newcomer.addContact(nodes[0].getNodeContact());
        // 3601 seconds put the clock just past an hour beyond the refresh times the leaves took
        // from this clock.
        Simulator.runUntil(Simulator.getCurrentTime() + 3601 * SECOND);
        newcomer.refreshBuckets();
        // Ten seconds leave room for the lookup's requests, 100 ms each when answered or one
        // second on a timeout.
        Simulator.runUntil(Simulator.getCurrentTime() + 10 * SECOND);
        // The refresh looks up a random ID, so the order it learns contacts in varies; sorted.
        System.out.println("After an hour and a refresh, node 1111 knows "
                + new TreeSet<>(ids(newcomer.allContacts())));
    }

    /**
     * Keeps the contacts' order and gives each ID without leading zeros.
     */
    private static ArrayList<String> ids(ArrayList<KademliaOverlayContact> contacts) {
        ArrayList<String> ids = new ArrayList<>();
        for (KademliaOverlayContact contact : contacts) {
            ids.add(contact.getOverlayID().toString());
        }
        return ids;
    }

}
