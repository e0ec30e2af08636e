package org.belvilix.impl.overlay.dht.kademlia_new.base.routing;

/**
 * Stands above the tree's root, so the root can be replaced like any other child.
 */
public class PseudoRootNode extends TreeNode {

    private TreeNode child;

    public PseudoRootNode(TreeNode child) {
        // Depth 0 and prefix "" like the root it stands above; it holds no contacts.
        super(0, "");
        this.child = child;
    }

    public TreeNode getChild() {
        return this.child;
    }

    public void setChild(TreeNode child) {
        this.child = child;
    }

}
