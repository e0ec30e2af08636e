package org.belvilix.impl.overlay.dht.kademlia_new.base.operations;

import java.util.function.Consumer;
import java.util.function.Function;

import org.belvilix.api.common.Operation;
import org.belvilix.api.common.OperationCallback;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;
import org.belvilix.impl.simengine.Simulator;

/**
 * An operation of a node that asks other nodes over the simulated network.
 */
public abstract class KademliaOperation<T> implements Operation<T> {

    /** One way through the network, in microseconds. */
    private static final long LATENCY = 50L * 1000;
    /** How long an asker waits for an answer, in microseconds. */
    private static final long TIMEOUT = 1000L * 1000;

    protected final KademliaNode node;
    private final OperationCallback<T> callback;
    private T result;

    protected KademliaOperation(KademliaNode node, OperationCallback<T> callback) {
        this.node = node;
        this.callback = callback;
    }

    @Override
    public void scheduleImmediately() {
        // Delay 0: runs at the current time, after events already queued for it, and only inside
        // runUntil.
        Simulator.scheduleEvent(0, this::execute);
    }

    protected abstract void execute();

    @Override
    public T getResult() {
        return this.result;
    }

    protected void finish(boolean succeeded, T result) {
        // Set before the callback, so the callback can read getResult.
        this.result = result;
        if (succeeded) {
            this.callback.calledOperationSucceeded(this);
        } else {
            this.callback.calledOperationFailed(this);
        }
    }

    /**
     * Sends a request to the node at the contact's address: the node answers it on arrival, after
     * one latency, and the answer reaches onAnswer after another. Where no node is at that
     * address, onAnswer gets null once the timeout has passed since sending.
     */
    protected <A> void ask(KademliaOverlayContact contact, Function<KademliaNode, A> request,
            Consumer<A> onAnswer) {
        Simulator.scheduleEvent(LATENCY, () -> {
            // Looked up on arrival, so a node created while the request travels still answers.
            KademliaNode remote = KademliaNode.getNode(contact.getTransInfo());
            if (remote == null) {
                // 50 ms out plus 950 ms here make the 1 s timeout, counted from sending.
                Simulator.scheduleEvent(TIMEOUT - LATENCY, () -> onAnswer.accept(null));
            } else {
                // Runs on arrival and reads the remote node's state as it is then.
                A answer = request.apply(remote);
                Simulator.scheduleEvent(LATENCY, () -> onAnswer.accept(answer));
            }
        });
    }

}
