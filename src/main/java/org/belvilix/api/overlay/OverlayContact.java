/*
 * A peer known to the overlay; Kademlia contacts with equal IDs are equal.
 */
package org.belvilix.api.overlay;

public interface OverlayContact {

    OverlayID getOverlayID();

}
