package org.belvilix.impl.overlay.dht.kademlia_new.base.operations;

import org.belvilix.api.common.OperationCallback;
import org.belvilix.api.overlay.dht.DHTObject;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayKey;

/**
 * A ping that carries a value: the contact's node puts it into its store under the key before it
 * answers.
 */
public class StoreValueOperation extends PingOperation {

    private final KademliaOverlayKey key;
    private final DHTObject value;

    public StoreValueOperation(KademliaNode node, KademliaOverlayKey key, DHTObject value,
            KademliaOverlayContact contact, OperationCallback<Boolean> callback) {
        super(node, contact, callback);
        this.key = key;
        this.value = value;
    }

    @Override
    protected Boolean answer(KademliaNode remote) {
        // Replaces any value already under the key; done before answering, so success means the
        // value was put.
        remote.getStore().put(this.key, this.value);
        return true;
    }

}
