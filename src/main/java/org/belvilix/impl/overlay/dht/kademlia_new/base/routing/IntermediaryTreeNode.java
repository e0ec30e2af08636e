/*
 * Splits its prefix's range in two by the next bit; the setters let a child be swapped in place
 * for a deeper node, as PseudoRootNode allows for the root.
 */
package org.belvilix.impl.overlay.dht.kademlia_new.base.routing;

/**
 * An inner node; the left child extends its prefix with "1", the right child with "0".
 */
public class IntermediaryTreeNode extends TreeNode {

    private TreeNode leftChild;
    private TreeNode rightChild;

    /**
     * Callers keep depth equal to the prefix length; neither constructor checks it.
     */
    public IntermediaryTreeNode(TreeNode leftChild, TreeNode rightChild, int depth, String prefix) {
        super(depth, prefix);
        this.leftChild = leftChild;
        this.rightChild = rightChild;
    }

    public TreeNode getLeftChild() {
        return this.leftChild;
    }

    public void setLeftChild(TreeNode leftChild) {
        this.leftChild = leftChild;
    }

    public TreeNode getRightChild() {
        return this.rightChild;
    }

    public void setRightChild(TreeNode rightChild) {
        this.rightChild = rightChild;
    }

}
