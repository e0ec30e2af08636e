package org.belvilix.impl.overlay.dht.kademlia_new.base.routing;

/**
 * A node of the routing tree; its depth is the length of its prefix.
 */
public abstract class TreeNode {

    private final int depth;
    private final String prefix;

    /**
     * Depth and prefix are passed separately; callers keep depth equal to the prefix length.
     */
    protected TreeNode(int depth, String prefix) {
        this.depth = depth;
        this.prefix = prefix;
    }

    public int getDepth() {
        return this.depth;
    }

    public String getPrefix() {
        return this.prefix;
    }

}
