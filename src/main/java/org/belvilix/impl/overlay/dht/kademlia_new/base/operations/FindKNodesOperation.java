package org.belvilix.impl.overlay.dht.kademlia_new.base.operations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.belvilix.api.common.OperationCallback;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayID;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.XORDistanceComparator;

/**
 * The iterative Kademlia lookup: asks the nearest candidate not yet asked for the contacts its
 * table holds nearest to the target, until each of the K nearest candidates has been asked; it
 * succeeds with those K, nearest first.
 */
public class FindKNodesOperation extends KademliaOperation<ArrayList<KademliaOverlayContact>> {

    private final KademliaOverlayID target;
    /**
     * Ordered by XOR distance to the target, so two contacts with one ID collapse into one
     * candidate.
     */
    private final TreeSet<KademliaOverlayContact> candidates;
    /** The own contact counts as asked, so it never becomes a candidate. */
    private final Set<KademliaOverlayContact> asked = new HashSet<>();

    public FindKNodesOperation(KademliaNode node, KademliaOverlayID target,
            OperationCallback<ArrayList<KademliaOverlayContact>> callback) {
        super(node, callback);
        this.target = target;
        this.candidates = new TreeSet<>(new XORDistanceComparator(target));
    }

    @Override
    protected void execute() {
        // Marked first, so the own contact is filtered out of every answer.
        this.asked.add(this.node.getNodeContact());
        this.addCandidates(
                this.node.getRoutingTable().getClosest(KademliaNode.KADEMLIA_BUCKET_SIZE, this.target));
        this.askNext();
    }

    /**
     * Contacts asked already are left out: those that answered are candidates, and those that
     * timed out stay dropped.
     */
    private void addCandidates(List<KademliaOverlayContact> contacts) {
        contacts.removeIf(this.asked::contains);
        this.candidates.addAll(contacts);
    }

    private void askNext() {
        ArrayList<KademliaOverlayContact> nearest = new ArrayList<>();
        // Walks nearest first; candidates already asked count toward the result.
        for (KademliaOverlayContact candidate : this.candidates) {
            if (nearest.size() == KademliaNode.KADEMLIA_BUCKET_SIZE) {
                break;
            }
            // True only for a contact not asked before; it becomes the one question in flight.
            if (this.asked.add(candidate)) {
                this.ask(candidate,
                        remote -> remote.getRoutingTable()
                                .getClosest(KademliaNode.KADEMLIA_BUCKET_SIZE, this.target),
                        answer -> {
                            // No node answered: it leaves the result and, staying in asked, never
                            // comes back.
                            if (answer == null) {
                                this.candidates.remove(candidate);
                            } else {
                                // A contact that answered is learned into the own table.
                                this.node.getRoutingTable().addContact(candidate);
                                this.addCandidates(answer);
                            }
                            this.askNext();
                        });
                // The answer comes in a later event, so the set is never changed during this loop.
                return;
            }
            nearest.add(candidate);
        }
        // Always a success, with an empty list where no candidate exists. Example: target 1101,
        // answers from 1001 (XOR 0100) and 1100 (0001) give [1100, 1001].
        this.finish(true, nearest);
    }

}
