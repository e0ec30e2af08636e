/*
 * Checks the routing table against real nodes in the simulator: removal, listing, bucket splits,
 * the ping of the least recently seen member, the replacement cache, stale eviction, handing
 * stored values on, closest ordering, refresh, a lookup past a dead contact, and clearing. Each
 * asynchronous step is finished by running the simulator for RUN afterwards. Seven-bit IDs are
 * walked with their leading zeros, so the tree also holds a chain of empty buckets for those
 * zeros.
 */
package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.belvilix.api.common.Host;
import org.belvilix.api.common.Operation;
import org.belvilix.api.common.OperationCallback;
import org.belvilix.api.overlay.dht.DHTObject;
import org.belvilix.api.transport.TransInfo;
import org.belvilix.impl.common.DefaultHost;
import org.belvilix.impl.network.simple.SimpleNetID;
import org.belvilix.impl.overlay.dht.kademlia_new.base.operations.FindKNodesOperation;
import org.belvilix.impl.simengine.Simulator;
import org.belvilix.impl.transport.DefaultTransInfo;

public class KademliaOverlayRoutingTableTest {

    /** Longer than any ping, store or lookup below takes, in microseconds. */
    private static final long RUN = 10L * 1000 * 1000;

    /** The leading zeros of a 7-bit ID in the 160-bit ID space. */
    private static final String ZEROS = "0".repeat(153);

    /** A node reachable at the given address; no test reuses an address. */
    private static KademliaNode node(int id, int address) {
        Host host = new DefaultHost();
        return new KademliaNode(host, new KademliaOverlayContact(new KademliaOverlayID(id),
                DefaultTransInfo.getTransInfo(new SimpleNetID(address), (short) 1), host));
    }

    @Test
    public void testRemove() {
        TransInfo addr = DefaultTransInfo.getTransInfo(new SimpleNetID(123123), (short) 12334);
        KademliaOverlayID selfID = new KademliaOverlayID(123);
        Host host = new DefaultHost();
        KademliaOverlayContact selfContact = new KademliaOverlayContact(selfID, addr, host);
        KademliaNode selfNode = new KademliaNode(host, selfContact);
        KademliaOverlayRoutingTable rt = new KademliaOverlayRoutingTable(selfNode);
        Assert.assertEquals(selfContact, rt.getContact(selfID));
        Assert.assertEquals(new KademliaOverlayContact(selfID, addr, host).getOverlayID(),
                rt.getContact(selfID).getOverlayID());
        // removeContact treats the own contact like any other, so afterwards getContact misses and
        // returns null.
        rt.removeContact(selfID);
        Assert.assertEquals(null, rt.getContact(selfID));

    }

    @Test
    public void testReturnAll() {
        TransInfo addr = DefaultTransInfo.getTransInfo(new SimpleNetID(123123), (short) 12334);
        KademliaOverlayID selfID = new KademliaOverlayID(123);
        Host host = new DefaultHost();
        KademliaOverlayContact selfContact = new KademliaOverlayContact(selfID, addr, host);
        KademliaNode selfNode = new KademliaNode(host, selfContact);
        KademliaOverlayRoutingTable rt = new KademliaOverlayRoutingTable(selfNode);
        ArrayList<KademliaOverlayContact> secondlist = new ArrayList<>();
        secondlist.add(selfContact);
        // allContacts includes the own contact, so with nothing else added it returns just that
        // contact.
        Assert.assertTrue(rt.allContacts().containsAll(secondlist));
        Assert.assertTrue(secondlist.containsAll(rt.allContacts()));

    }

    @Test
    public void testSimpleSplit() {
        TransInfo addr = DefaultTransInfo.getTransInfo(new SimpleNetID(123123), (short) 12334);
        KademliaOverlayID selfID = new KademliaOverlayID("1");
        Host host = new DefaultHost();
        KademliaOverlayContact selfContact = new KademliaOverlayContact(selfID, addr, host);
        KademliaNode selfNode = new KademliaNode(host, selfContact);
        KademliaOverlayRoutingTable rt = new KademliaOverlayRoutingTable(selfNode);
        for (int i = 0; i < 20; i++) {
            TransInfo someinfo = DefaultTransInfo.getTransInfo(new SimpleNetID(i * 2), (short) 12334);
            String id = String.join("", Collections.nCopies(i + 2, "1"));
            KademliaOverlayID someid = new KademliaOverlayID(id);
            KademliaOverlayContact somecontact = new KademliaOverlayContact(someid, someinfo, host);
            rt.addContact(somecontact);
        }

        // Twenty added IDs plus the own contact, so no added contact may be left only in a
        // replacement cache.
        Assert.assertEquals(21, rt.allContacts().size());
    }

    @Test
    public void testFullBucketPingsLeastRecentlySeen() {
        // Own ID 64 is 1000000, while 96 to 115 all begin 11. After the splits they share one
        // bucket with live at its head, apart from the own contact in bucket 10.
        KademliaOverlayRoutingTable rt = node(0b1000000, 100).getRoutingTable();
        KademliaOverlayContact live = node(96, 101).getNodeContact();
        rt.addContact(live);
        // 97..115 sit at addresses where no node is.
        for (int i = 97; i <= 115; i++) {
            rt.addContact(new KademliaOverlayContact(new KademliaOverlayID(i),
                    DefaultTransInfo.getTransInfo(new SimpleNetID(i + 1000), (short) 1), null));
        }
        KademliaOverlayContact newcomer = node(127, 102).getNodeContact();
        // 127 is farther from 64 than every member, so nothing splits. live is pinged as head,
        // answers and moves to the tail, and the newcomer waits in the replacement cache.
        rt.addContact(newcomer);
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        // allContacts lists bucket 11 before bucket 10, so index 19 is the tail of the
        // twenty-entry bucket 11.
        Assert.assertEquals(19, rt.allContacts().indexOf(live));
        Assert.assertFalse(rt.allContacts().contains(newcomer));

        KademliaOverlayContact dead = rt.allContacts().get(0);
        // Each pass pings the dead head again. The failure re-queues the newcomer at the cache
        // front and adds one to the head's counter. The pass that reaches the timeout evicts the
        // head and promotes the newcomer.
        for (int i = 1; i <= KademliaNode.KADEMLIA_STALE_TIMEOUT; i++) {
            Assert.assertTrue(rt.allContacts().contains(dead));
            rt.addContact(newcomer);
            Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        }
        Assert.assertFalse(rt.allContacts().contains(dead));
        Assert.assertTrue(rt.allContacts().contains(newcomer));
        // The failed pings left no second copy of the newcomer waiting to replace another.
        rt.increaseStaleCounter(rt.allContacts().get(0), KademliaNode.KADEMLIA_STALE_TIMEOUT);
        Assert.assertEquals(1, Collections.frequency(rt.allContacts(), newcomer));
    }

    @Test
    public void testNearerNewcomerSplitsDistantBucket() {
        KademliaOverlayRoutingTable rt = node(0b1000000, 200).getRoutingTable();
        for (int i = 0; i < 20; i++) {
            rt.addContact(node(97 + i, 201 + i).getNodeContact());
        }
        KademliaOverlayContact nearer = node(96, 221).getNodeContact();
        // 96 splits bucket 11 into 111, taking 112 to 116, and 110, taking 97 to 111, and the
        // retry adds 96 to 110.
        rt.addContact(nearer);
        Assert.assertTrue(rt.allContacts().contains(nearer));
        // Before these come the empty buckets "1", "01", ... of the leading zeros.
        List<String> prefixes = rt.getNonNearestPrefixes();
        Assert.assertEquals(List.of(ZEROS + "111", ZEROS + "110", ZEROS + "10", ZEROS + "0"),
                prefixes.subList(ZEROS.length(), prefixes.size()));
    }

    @Test
    public void testStaleCounter() {
        KademliaOverlayRoutingTable rt = node(0b1000000, 300).getRoutingTable();
        for (int i = 0; i < 20; i++) {
            rt.addContact(node(96 + i, 301 + i).getNodeContact());
        }
        KademliaOverlayContact stale = rt.allContacts().get(0);
        // With the replacement cache still empty, reaching the timeout keeps the contact.
        rt.increaseStaleCounter(stale, KademliaNode.KADEMLIA_STALE_TIMEOUT);
        Assert.assertTrue(rt.allContacts().contains(stale));

        // The answered ping leaves the newcomer waiting in the replacement cache.
        KademliaOverlayContact newcomer = node(127, 321).getNodeContact();
        rt.addContact(newcomer);
        // The ping goes to stale as bucket head; it answers and moves to the tail.
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        rt.clearStaleCounter(stale);
        rt.increaseStaleCounter(stale);
        Assert.assertTrue(rt.allContacts().contains(stale));
        // The counter goes from 1 to the timeout while the cache holds newcomer and the bucket is
        // full, so stale is evicted and newcomer promoted.
        rt.increaseStaleCounter(stale, KademliaNode.KADEMLIA_STALE_TIMEOUT - 1);
        Assert.assertFalse(rt.allContacts().contains(stale));
        Assert.assertTrue(rt.allContacts().contains(newcomer));
    }

    @Test
    public void testStoredValueHandedToNewContact() {
        KademliaNode holder = node(0b1000, 400);
        KademliaOverlayKey key = new KademliaOverlayKey(BigInteger.valueOf(0b1011));
        DHTObject value = new DHTObject() {
        };
        holder.getStore().put(key, value);
        KademliaNode nearer = node(0b1010, 401);
        KademliaNode later = node(0b1001, 402);
        // Adding 1010 finds only the holder in the table, itself the closest to the key, so the
        // value goes to 1010.
        holder.getRoutingTable().addContact(nearer.getNodeContact());
        // Once 1010 is known, it and not the holder is the closest to the key.
        holder.getRoutingTable().addContact(later.getNodeContact());
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        Assert.assertSame(value, nearer.getStore().get(key));
        Assert.assertNull(later.getStore().get(key));
    }

    @Test
    public void testGetClosest() {
        KademliaNode self = node(0b1000, 500);
        KademliaOverlayRoutingTable rt = self.getRoutingTable();
        ArrayList<KademliaOverlayContact> contacts = new ArrayList<>();
        for (int id : new int[] { 0b1111, 0b1001, 0b1100, 0b1010 }) {
            contacts.add(node(id, 500 + id).getNodeContact());
            rt.addContact(contacts.get(contacts.size() - 1));
        }
        Assert.assertEquals(List.of(contacts.get(0), contacts.get(2)),
                rt.getClosest(2, new KademliaOverlayID(0b1110)));
        // Distances to 1000: self 0, 1001 is 1, 1010 is 2, 1100 is 4, 1111 is 7. With self
        // dropped, four remain.
        Assert.assertEquals(
                List.of(contacts.get(1), contacts.get(3), contacts.get(2), contacts.get(0)),
                rt.getClosest(5));
    }

    @Test
    public void testRefreshBuckets() {
        KademliaNode self = node(0b1000, 600);
        KademliaNode neighbour = node(0b1001, 601);
        KademliaOverlayContact unknown = node(0b1010, 602).getNodeContact();
        neighbour.getRoutingTable().addContact(unknown);
        KademliaOverlayRoutingTable rt = self.getRoutingTable();
        rt.addContact(neighbour.getNodeContact());
        // addContact has just refreshed the bucket, so no lookup starts, and unknown, known only
        // to the neighbour, stays out.
        rt.refreshBuckets();
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        Assert.assertFalse(rt.allContacts().contains(unknown));

        Simulator.runUntil(Simulator.getCurrentTime() + 3600L * 1000 * 1000);
        // An hour later the bucket is due, and the lookup is expected to learn unknown from the
        // neighbour.
        rt.refreshBuckets();
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        Assert.assertTrue(rt.allContacts().contains(unknown));
    }

    @Test
    public void testLookupPastDeadContact() {
        KademliaNode self = node(0b1000, 700);
        KademliaNode nearNode = node(0b1001, 701);
        KademliaOverlayContact near = nearNode.getNodeContact();
        KademliaOverlayContact nearest = node(0b1100, 702).getNodeContact();
        nearNode.getRoutingTable().addContact(nearest);
        self.getRoutingTable().addContact(near);
        // 1010 has a null host at an address where no node is.
        self.getRoutingTable().addContact(new KademliaOverlayContact(new KademliaOverlayID(0b1010),
                DefaultTransInfo.getTransInfo(new SimpleNetID(703), (short) 1), null));
        FindKNodesOperation lookup = new FindKNodesOperation(self, new KademliaOverlayID(0b1101),
                new OperationCallback<ArrayList<KademliaOverlayContact>>() {

                    @Override
                    public void calledOperationSucceeded(
                            Operation<ArrayList<KademliaOverlayContact>> op) {
                    }

                    @Override
                    public void calledOperationFailed(
                            Operation<ArrayList<KademliaOverlayContact>> op) {
                        Assert.fail();
                    }

                });
        lookup.scheduleImmediately();
        Simulator.runUntil(Simulator.getCurrentTime() + RUN);
        // Distances to 1101: 1100 is 1, 1001 is 4, self 1000 is 5, 1010 is 7. The expected result
        // holds the two reachable nodes other than self, nearest first.
        Assert.assertEquals(List.of(nearest, near), lookup.getResult());
    }

    @Test
    public void testClearContactsAndPrefixes() {
        KademliaNode self = node(0b1000000, 800);
        KademliaOverlayRoutingTable rt = self.getRoutingTable();
        for (int i = 0; i < 20; i++) {
            rt.addContact(node(96 + i, 801 + i).getNodeContact());
        }
        // 1 is read with its leading zeros, so it lands in the empty bucket beside the split ones.
        KademliaOverlayContact low = node(1, 821).getNodeContact();
        rt.addContact(low);
        Assert.assertEquals(low, rt.getContact(low.getOverlayID()));
        List<String> prefixes = rt.getNonNearestPrefixes();
        Assert.assertEquals(List.of(ZEROS + "11", ZEROS + "10", ZEROS + "0"),
                prefixes.subList(ZEROS.length(), prefixes.size()));
        rt.clearContacts();
        // Only the own contact is left after clearContacts.
        Assert.assertEquals(List.of(self.getNodeContact()), rt.allContacts());
    }

}
