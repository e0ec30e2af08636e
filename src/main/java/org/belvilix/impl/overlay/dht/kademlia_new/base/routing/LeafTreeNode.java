package org.belvilix.impl.overlay.dht.kademlia_new.base.routing;

import java.util.ArrayList;

import org.belvilix.impl.overlay.dht.kademlia_new.base.components.KademliaOverlayContact;
import org.belvilix.impl.simengine.Simulator;

/**
 * A leaf holding a bucket of contacts, least recently seen first, and a replacement cache of
 * contacts waiting for a place in it.
 */
public class LeafTreeNode extends TreeNode {

    private ArrayList<KademliaOverlayContact> bucket;
    private final ArrayList<KademliaOverlayContact> replacementCache;
    /**
     * Starts at the simulated time of creation, so a leaf made by a split counts as freshly
     * refreshed.
     */
    private long lastTimeRefreshed = Simulator.getCurrentTime();

    /**
     * Creates the root leaf: depth 0, prefix "" and an empty replacement cache.
     */
    public LeafTreeNode(ArrayList<KademliaOverlayContact> bucket) {
        this(bucket, new ArrayList<KademliaOverlayContact>(), 0, "");
    }

    public LeafTreeNode(ArrayList<KademliaOverlayContact> bucket,
            ArrayList<KademliaOverlayContact> replacementCache, int depth, String prefix) {
        super(depth, prefix);
        // The list passed is kept, not copied, so the caller's later changes show in the bucket.
        this.bucket = bucket;
        this.replacementCache = replacementCache;
    }

    public ArrayList<KademliaOverlayContact> getBucket() {
        return this.bucket;
    }

    /**
     * Swaps the whole bucket; the replacement cache stays the same list.
     */
    public void setBucket(ArrayList<KademliaOverlayContact> bucket) {
        this.bucket = bucket;
    }

    public ArrayList<KademliaOverlayContact> getReplacementCache() {
        return this.replacementCache;
    }

    public long getLastTimeRefreshed() {
        return this.lastTimeRefreshed;
    }

    public void setLastTimeRefreshed(long lastTimeRefreshed) {
        this.lastTimeRefreshed = lastTimeRefreshed;
    }

}
