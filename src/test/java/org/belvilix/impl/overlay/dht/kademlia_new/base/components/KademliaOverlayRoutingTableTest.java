package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.belvilix.api.common.Host;
import org.belvilix.api.transport.TransInfo;
import org.belvilix.impl.common.DefaultHost;
import org.belvilix.impl.network.simple.SimpleNetID;
import org.belvilix.impl.transport.DefaultTransInfo;

public class KademliaOverlayRoutingTableTest {

    @Test
    public void testRemove() {
        TransInfo addr = DefaultTransInfo.getTransInfo(new SimpleNetID(123123), (short) 12334);
        KademliaOverlayID selfID = new KademliaOverlayID(123);
        Host host = new DefaultHost();
        KademliaOverlayContact selfContact = new KademliaOverlayContact(selfID, addr, host);
        KademliaNode selfNode = new KademliaNode(host, selfContact);
        KademliaOverlayRoutingTable rt = new KademliaOverlayRoutingTable(selfNode);
        // The constructor places the own contact in the table, so it can be found before anything
        // is added.
        Assert.assertEquals(selfContact, rt.getContact(selfID));
        Assert.assertEquals(new KademliaOverlayContact(selfID, addr, host).getOverlayID(),
                rt.getContact(selfID).getOverlayID());
        // removeContact does not protect the own contact; after removal the lookup returns null.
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
        // IDs "11", "111", ... share the own ID's prefix bits, so adding 20 of them forces the own
        // bucket to split repeatedly.
        for (int i = 0; i < 20; i++) {
            TransInfo someinfo = DefaultTransInfo.getTransInfo(new SimpleNetID(i * 2), (short) 12334);
            String id = String.join("", Collections.nCopies(i + 2, "1"));
            KademliaOverlayID someid = new KademliaOverlayID(id);
            KademliaOverlayContact somecontact = new KademliaOverlayContact(someid, someinfo, host);
            rt.addContact(somecontact);
        }

        Assert.assertEquals(21, rt.allContacts().size());
    }

}
