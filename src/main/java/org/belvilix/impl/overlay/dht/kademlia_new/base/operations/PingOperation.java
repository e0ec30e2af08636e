package org.belvilix.impl.overlay.dht.kademlia_new.base.operations;

import org.belvilix.api.common.OperationCallback;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;

/**
 * Asks whether the contact's node is alive: succeeds with true when it answers, fails with false
 * on the timeout.
 */
public class PingOperation extends KademliaOperation<Boolean> {

    private final KademliaOverlayContact contact;

    public PingOperation(KademliaNode node, KademliaOverlayContact contact,
            OperationCallback<Boolean> callback) {
        super(node, callback);
        this.contact = contact;
    }

    @Override
    protected void execute() {
        // An answer gives finish(true, true); no node at the address gives finish(false, false)
        // after the timeout.
        this.ask(this.contact, this::answer, answer -> this.finish(answer != null, answer != null));
    }

    /**
     * What the contact's node does on the request's arrival.
     */
    protected Boolean answer(KademliaNode remote) {
        // Overridden to act on the remote node; returning null would count as no answer.
        return true;
    }

}
