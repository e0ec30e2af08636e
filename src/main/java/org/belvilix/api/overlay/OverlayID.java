/*
 * Ordered overlay IDs; Kademlia IDs compare by their numeric value.
 */
package org.belvilix.api.overlay;

public interface OverlayID extends Comparable<OverlayID> {
}
