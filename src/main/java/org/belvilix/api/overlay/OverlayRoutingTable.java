/*
 * Contacts a node knows: added whole, then found or removed by their overlay ID, or cleared
 * together.
 */
package org.belvilix.api.overlay;

import java.util.List;

public interface OverlayRoutingTable {

    void addContact(OverlayContact contact);

    void removeContact(OverlayID oid);

    OverlayContact getContact(OverlayID oid);

    List<? extends OverlayContact> allContacts();

    void clearContacts();

}
