/*
 * Keeps a node's known contacts in a binary prefix tree whose leaves are buckets, reached by
 * walking an ID's bit string with 1 going to the left child and 0 to the right. addContact puts a
 * contact in its leaf. It splits leaves that hold the own contact or that a nearer newcomer
 * belongs in; otherwise it pings the bucket head and parks the newcomer in the leaf's replacement
 * cache. The stale counters are shared by the ping callbacks, increaseStaleCounter and
 * removeContact, and they decide when a member is swapped for the cache head. getClosest widens
 * its search outward from the target's leaf through ancestor prefixes.
 */
package org.belvilix.impl.overlay.dht.kademlia_new.base.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.belvilix.api.common.Operation;
import org.belvilix.api.common.OperationCallback;
import org.belvilix.api.overlay.OverlayContact;
import org.belvilix.api.overlay.OverlayID;
import org.belvilix.api.overlay.OverlayRoutingTable;
import org.belvilix.impl.overlay.dht.kademlia_new.base.operations.FindKNodesOperation;
import org.belvilix.impl.overlay.dht.kademlia_new.base.operations.PingOperation;
import org.belvilix.impl.overlay.dht.kademlia_new.base.operations.StoreValueOperation;
import org.belvilix.impl.overlay.dht.kademlia_new.base.routing.IntermediaryTreeNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.routing.LeafTreeNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.routing.PseudoRootNode;
import org.belvilix.impl.overlay.dht.kademlia_new.base.routing.TreeNode;
import org.belvilix.impl.simengine.Simulator;

public class KademliaOverlayRoutingTable implements OverlayRoutingTable {

    /**
     * Fixed parent above the real root, so the root itself can be replaced through setChild when
     * the first leaf splits or on clearContacts.
     */
    private PseudoRootNode pseudoroot;
    private KademliaNode selfNode;
    private KademliaOverlayContact selfContact;

    /**
     * Entries are created by clearStaleCounter, by addContact when a bucket has room and by
     * removeContact when it promotes a cache entry; the constructor gives the own contact none.
     */
    private HashMap<KademliaOverlayContact, Integer> stalecounters;

    /**
     * Starts with one leaf holding only the own contact, which lets that leaf split once it fills.
     */
    public KademliaOverlayRoutingTable(KademliaNode selfNode) {
        this.stalecounters = new HashMap<>();
        this.selfNode = selfNode;
        this.selfContact = selfNode.getNodeContact();
        ArrayList<KademliaOverlayContact> bucket = new ArrayList<>();
        bucket.add(selfContact);
        this.pseudoroot = new PseudoRootNode(new LeafTreeNode(bucket));

    }

    /**
     * Sets the stalecounter of the given contact to 0, marking it as alive
     * 
     * @param contact
     *            the contact to be cleared
     */
    public void clearStaleCounter(KademliaOverlayContact contact) {
        // Creates the entry if it is absent, which makes later increaseStaleCounter calls count
        // for this contact.
        this.stalecounters.put(contact, 0);
    }

    /**
     * Increases the stalecounter for the given contact by the given amount
     * 
     * @param contact
     *            the KademliaOverlayContact's staleness counter to be increased
     * @param i
     *            the amount by which the counter is supposed to increase
     */
    public void increaseStaleCounter(KademliaOverlayContact contact, int i) {
        // computeIfPresent adds nothing for a contact without an entry, so counter stays null
        // below and nothing happens.
        this.stalecounters.computeIfPresent(contact, (con, val) -> val + i);
        Integer counter = this.stalecounters.get(contact);
        // Reaching the timeout alone does not evict: the contact stays while its leaf's
        // replacement cache is empty, leaving nobody to promote, or while its bucket is below
        // capacity.
        if (counter != null && counter >= KademliaNode.KADEMLIA_STALE_TIMEOUT) {
            LeafTreeNode affectedNode = this.findNode(contact.getOverlayID());
            if (affectedNode.getReplacementCache().isEmpty()) {
                return;
            } else if (affectedNode.getBucket().size() < KademliaNode.KADEMLIA_BUCKET_SIZE) {
                return;
            } else {
                // removeContact also drops this counter and moves the cache head into the bucket.
                this.removeContact(contact.getOverlayID());
                return;
            }
        }

    }

    /**
     * Increases the staleness counter for the contact given by 1
     * 
     * @param contact
     *            the contact to be marked as staler
     */
    public void increaseStaleCounter(KademliaOverlayContact contact) {
        this.increaseStaleCounter(contact, 1);
    }


    /**
     * Every outcome of the ping branch waits for the scheduled ping's callback, so the bucket and
     * cache change only after this method has returned.
     */
    @Override
    public void addContact(OverlayContact contact) {
        LeafTreeNode candidateNode = this.findNode(((KademliaOverlayContact) contact).getOverlayID());
        ArrayList<KademliaOverlayContact> candidateBucket = candidateNode.getBucket();
        // The hand-off runs only for contacts not yet in this bucket, and it runs before it is
        // decided whether the contact ends up in the bucket, the cache or neither.
        if (!candidateBucket.contains(contact)) {
            for (KademliaOverlayKey key : this.selfNode.getStore().keySet()) {
                // closest ranks only contacts already in the table, the newcomer not yet among
                // them. E.g. holder 1000 with key 1011 and 1010 known: 1010 is at distance 0001
                // and the holder at 0011, so a newcomer 1001 gets nothing.
                ArrayList<KademliaOverlayContact> closest = this
                        .getClosest(KademliaNode.KADEMLIA_BUCKET_SIZE,
                                new KademliaOverlayID(key.getUniqueValue()));
                // Hand the stored value to the new contact if we are closer to the key than
                // the closest known contact, or if we are that closest contact ourselves.
                if (this.selfContact.getOverlayID().getUniqueValue().xor(key.getUniqueValue())
                        .compareTo(closest.get(0).getOverlayID().getUniqueValue()
                                .xor(key.getUniqueValue())) < 0
                        || closest.get(0).equals(this.selfContact)) {
                    // The callback ignores the outcome, so a failed hand-off is neither retried
                    // nor recorded.
                    StoreValueOperation storeOp = new StoreValueOperation(this.selfNode, key,
                            this.selfNode.getStore().get(key), (KademliaOverlayContact) contact,
                            new OperationCallback<Boolean>() {

                                @Override
                                public void calledOperationFailed(Operation<Boolean> op) {
                                }

                                @Override
                                public void calledOperationSucceeded(Operation<Boolean> op) {

                                }

                            });
                    storeOp.scheduleImmediately();
                }
            }
        }
        // A known contact moves to the tail, which keeps each bucket ordered from least to most
        // recently seen. The passed object replaces the stored equal one.
        if (candidateBucket.contains(contact)) {
            candidateBucket.remove(contact);
            candidateBucket.add((KademliaOverlayContact) contact);
            candidateNode.setLastTimeRefreshed(Simulator.getCurrentTime());
        } else if (!(candidateBucket.size() < KademliaNode.KADEMLIA_BUCKET_SIZE)) {
            // The retry finds the new, smaller leaf and may split again; recursion ends once the
            // contact's leaf has room or no longer holds the own contact.
            if (candidateBucket.contains(this.selfContact)) {
                this.splitBucket(candidateNode);
                this.addContact(contact);
                return;
            } else {
                // A leaf without the own contact still splits when the newcomer is nearer to the
                // own ID than at least one of the k nearest contacts. E.g. own ID 64 with 97 to
                // 116 known: 96 is at XOR 32 and 97 at 33, so 96 splits the bucket.
                ArrayList<KademliaOverlayContact> closestK =
                        this.getClosest(KademliaNode.KADEMLIA_BUCKET_SIZE,
                                this.selfContact.getOverlayID());
                for (KademliaOverlayContact item : closestK) {
                    if (new XORDistanceComparator(this.selfContact.getOverlayID())
                                    .compare((KademliaOverlayContact) contact, item) < 0) {
                        this.splitBucket(candidateNode);
                        this.addContact(contact);
                        return;
                    }
                }

                // On a failed ping the newcomer goes to the cache front if there is room, with any
                // older copy removed first so repeated failures keep one copy. The head's counter
                // then grows, and at the timeout increaseStaleCounter evicts it and promotes the
                // newcomer.
                OperationCallback<Boolean> cb = new OperationCallback<Boolean>() {

                    @Override
                    public void calledOperationFailed(Operation<Boolean> op) {
                        if (candidateNode
                                .getReplacementCache().size() < KademliaNode.KADEMLIA_BUCKET_SIZE) {
                            candidateNode.getReplacementCache().remove(contact);
                            candidateNode.getReplacementCache().add(0,
                                    (KademliaOverlayContact) contact);
                        }
                        // get(0) is read when the callback runs, so it is whatever heads the
                        // bucket then.
                        KademliaOverlayRoutingTable.this
                                .increaseStaleCounter(candidateBucket.get(0));
                    }

                    @Override
                    public void calledOperationSucceeded(Operation<Boolean> op) {

                        // A live head is rotated to the tail, and the newcomer waits at the cache
                        // front instead of entering the bucket.
                        candidateBucket.add(candidateBucket.remove(0));
                        candidateNode.setLastTimeRefreshed(Simulator.getCurrentTime());
                        ArrayList<KademliaOverlayContact> repl =
                                candidateNode.getReplacementCache();
                        if (repl.size() < KademliaNode.KADEMLIA_BUCKET_SIZE) {
                            if (repl.contains(contact)) {
                                repl.remove(contact);
                            }
                            repl.add(0, (KademliaOverlayContact) contact);
                        }
                    }

                };
                // The head is the least recently seen member because every refresh, append and
                // promotion puts contacts at the tail.
                PingOperation pingOp = new PingOperation(this.selfNode,
                        candidateBucket.get(0), cb);
                pingOp.scheduleImmediately();
                return;

            }

        } else {
            candidateBucket.add((KademliaOverlayContact) contact);
            this.stalecounters.put((KademliaOverlayContact) contact, 0);
            candidateNode.setBucket(candidateBucket);
            candidateNode.setLastTimeRefreshed(Simulator.getCurrentTime());
        }
    }

    /**
     * This method is used to split an existing leaf node during the addContact operation into two
     * new LeafTreeNodes, which are hung below a new IntermediaryTreeNode taking the leaf's place.
     * 
     * @param candidateNode
     *            the full leaf node to be split
     */

    private void splitBucket(LeafTreeNode candidateNode) {
        String oldprefix = candidateNode.getPrefix();
        // E.g. splitting leaf 11 gives left 111 and right 110, the same bit-to-side rule findNode
        // walks.
        String leftprefix = oldprefix + "1";
        String rightprefix = oldprefix + "0";
        ArrayList<KademliaOverlayContact> leftbucket = new ArrayList<>();
        ArrayList<KademliaOverlayContact> rightbucket = new ArrayList<>();
        ArrayList<KademliaOverlayContact> candidateBucket = candidateNode.getBucket();
        for (KademliaOverlayContact item : candidateBucket) {
            // Matches against the ID's bits with their leading zeros, as findNode walks them.
            if (KademliaIDUtils.getInstance()
                    .getKademliaIDString(item.getOverlayID())
                    .startsWith(leftprefix)) {
                leftbucket.add(item);
            } else { // It's right
                rightbucket.add(item);
            }
        }
        // Depth rises by one as the prefix gains one bit, which allSubContacts relies on when it
        // indexes a prefix by depth.
        LeafTreeNode newleft = new LeafTreeNode(leftbucket, new ArrayList<KademliaOverlayContact>(),
                candidateNode.getDepth() + 1, leftprefix);
        LeafTreeNode newright = new LeafTreeNode(rightbucket,
                new ArrayList<KademliaOverlayContact>(), candidateNode.getDepth() + 1, rightprefix);
        IntermediaryTreeNode newfork =
                new IntermediaryTreeNode(newleft, newright, candidateNode.getDepth(), oldprefix);

        this.setCorrectChild(newfork);
    }

    /**
     * Walks the fork's prefix from the top, one bit per intermediary, until it reaches the leaf
     * being replaced; last and lastbit hold that leaf's parent and side. E.g. with a root fork
     * over leaves 1 and 0, splitting 0 takes one step right, so the root's right child is
     * replaced. With a single leaf the parent is the pseudo-root.
     */
    private void setCorrectChild(IntermediaryTreeNode newnode) {
        TreeNode last = this.pseudoroot;
        TreeNode current = this.pseudoroot.getChild();
        String prefixrest = newnode.getPrefix();
        String lastbit = "";
        while (current instanceof IntermediaryTreeNode) {
            last = current;
            if (prefixrest.startsWith("1")) {
                lastbit = "1";
                current = ((IntermediaryTreeNode) current).getLeftChild();
            } else {
                lastbit = "0";
                current = ((IntermediaryTreeNode) current).getRightChild();
            }
            prefixrest = prefixrest.substring(1);
        }

        if (last instanceof PseudoRootNode) {
            ((PseudoRootNode) last).setChild(newnode);
        } else if (lastbit.equals("1")) {
            ((IntermediaryTreeNode) last).setLeftChild(newnode);
        } else {
            ((IntermediaryTreeNode) last).setRightChild(newnode);
        }
    }



    /**
     * Returns to the constructor's state: one leaf holding only the own contact, and no stale
     * counters.
     */
    @Override
    public void clearContacts() {
        ArrayList<KademliaOverlayContact> bucket = new ArrayList<>();
        bucket.add(this.selfContact);
        this.pseudoroot.setChild(new LeafTreeNode(bucket));
        this.stalecounters.clear();
    }

    /**
     * Collects all contacts stored in this routing table, the own contact included.
     * 
     * @return The KademliaOverlayContacts stored in the whole tree.
     */
    @Override
    public ArrayList<KademliaOverlayContact> allContacts() {
        return this.allContacts(this.pseudoroot.getChild());
    }

    /**
     * Depth-first with the 1 side before the 0 side, so contacts come in the same leaf order as
     * getNonNearestPrefixes and, within a bucket, from least to most recently seen.
     */
    private ArrayList<KademliaOverlayContact> allContacts(TreeNode c) {

        if (c instanceof LeafTreeNode) {
            // A copy is taken so callers cannot change the stored bucket.
            return new ArrayList<KademliaOverlayContact>(((LeafTreeNode) c).getBucket());
        }

        ArrayList<KademliaOverlayContact> left;
        ArrayList<KademliaOverlayContact> right;
        left = new ArrayList<>();
        right = new ArrayList<>();
        if (((IntermediaryTreeNode) c).getLeftChild() != null) {
            left = this.allContacts(((IntermediaryTreeNode) c).getLeftChild());
        }
        if (((IntermediaryTreeNode) c).getRightChild() != null) {
            right = this.allContacts(((IntermediaryTreeNode) c).getRightChild());

        }
        left.addAll(right);
        return left;
    }

    private LeafTreeNode findNode(KademliaOverlayID oid) {
        // We know the prefix of a given KademliaOverlayID that we search node for already.
        // In fact it's the ID itself. So now we simply take the bits one-by-one to
        // walk the proper path through the routing table
        String oidrest = KademliaIDUtils.getInstance().getKademliaIDString(oid);
        TreeNode current = this.pseudoroot.getChild();

        while (current instanceof IntermediaryTreeNode) {
            if (oidrest.startsWith("1")) {
                current = ((IntermediaryTreeNode) current).getLeftChild();
            } else {
                current = ((IntermediaryTreeNode) current).getRightChild();
            }
            oidrest = oidrest.substring(1);
        }

        return (LeafTreeNode) current;
    }

    /**
     * Only the leaf the ID maps to is searched, the same walk addContact uses to place contacts. A
     * miss prints a line and returns null.
     */
    @Override
    public OverlayContact getContact(OverlayID oid) {
        ArrayList<KademliaOverlayContact> bucket =
                this.findNode((KademliaOverlayID) oid).getBucket();
        for (KademliaOverlayContact contact : bucket) {
            if (contact.getOverlayID().compareTo(oid) == 0) {
                return contact;
            }
        }
        System.out.println("Returning null for KademliaOverlayContact");
        return null;
    }

    /**
     * Nothing changes for an unknown ID. The own contact can be removed like any other.
     */
    @Override
    public void removeContact(OverlayID oid) {
        LeafTreeNode bucketNode = this.findNode((KademliaOverlayID) oid);
        ArrayList<KademliaOverlayContact> bucket = bucketNode.getBucket();
        for (int i = 0; i < bucket.size(); i++) {
            if (bucket.get(i).getOverlayID().compareTo(oid) == 0) {
                KademliaOverlayContact con = bucket.get(i);
                bucket.remove(i);
                this.stalecounters.remove(con);
                if (!bucketNode.getReplacementCache().isEmpty()) {
                    KademliaOverlayContact newcon = bucketNode.getReplacementCache().remove(0);
                    bucket.add(newcon);
                    this.stalecounters.put(newcon, 0);
                }
                break;
            }
        }
        bucketNode.setBucket(bucket);

    }

    public TreeNode getRoot() {
        return this.pseudoroot.getChild();
    }

    /**
     * Returns the k nodes in this routing table that are closest to this node's ID, without the
     * own contact
     */
    public ArrayList<KademliaOverlayContact> getClosest(int k) {
        // The own contact ranks first at distance zero and is then dropped from the list.
        ArrayList<KademliaOverlayContact> result =
                this.getClosest(k, this.selfContact.getOverlayID());
        result.remove(this.selfContact);
        return result;
    }

    /**
     * Returns the k nodes in this routing table that are closest to the key
     */
    public ArrayList<KademliaOverlayContact> getClosest(int k,
            KademliaOverlayID target) {

        ArrayList<KademliaOverlayContact> result = new ArrayList<>();
        XORDistanceComparator comparator = new XORDistanceComparator(target);
        // Keeps candidates sorted by XOR distance to target and merges duplicates, so re-adding
        // contacts that an ancestor subtree shares with the leaf already read leaves one copy.
        TreeSet<KademliaOverlayContact> buffer = new TreeSet<>(comparator);
        LeafTreeNode nodeCandidate = this.findNode(target);

        buffer.addAll(nodeCandidate.getBucket());
        String currentPrefix = nodeCandidate.getPrefix();

        // Continue the search at the parent of the target's bucket
        if (!currentPrefix.equals("")) {
            currentPrefix = currentPrefix.substring(0, currentPrefix.length() - 1);
        }

        // Each ancestor's subtree contains the previous one. Widening stops at more than k+1
        // candidates or after the whole tree under prefix "" has been added.
        while (buffer.size() <= k + 1) {
            ArrayList<KademliaOverlayContact> moreContacts = this.allSubContacts(currentPrefix);
            buffer.addAll(moreContacts);
            if (currentPrefix.equals("")) {
                break;
            }
            currentPrefix = currentPrefix.substring(0, currentPrefix.length() - 1);
        }

        // Fewer than k come back when the table holds fewer. E.g. target 1110 with 1111, 1100,
        // 1010, 1000, 1001 at distances 1, 2, 4, 6, 7 and k 2 gives 1111 and 1100.
        for (int i = 0; i < k; i++) {
            KademliaOverlayContact con = buffer.pollFirst();
            if (con == null) {
                break;
            }
            result.add(con);
        }

        return result;
    }

    public ArrayList<String> getNonNearestPrefixes() {
        return this.getNonNearestPrefixes(this.pseudoroot.getChild());
    }



    /**
     * Recursively collects the prefixes of all leaves below the given node
     * 
     * @param current
     *            current subtreeroot
     * @return The prefixes of all leaves in the subtree
     */

    private ArrayList<String> getNonNearestPrefixes(TreeNode current) {

        if (current instanceof LeafTreeNode) {
            ArrayList<String> res = new ArrayList<>();
            res.add(current.getPrefix());
            return res;
        }

        ArrayList<String> left;
        ArrayList<String> right;
        left = new ArrayList<>();
        right = new ArrayList<>();
        if (((IntermediaryTreeNode) current).getLeftChild() != null) {
            left = this.getNonNearestPrefixes(((IntermediaryTreeNode) current).getLeftChild());
        }
        if (((IntermediaryTreeNode) current).getRightChild() != null) {
            // The intermediary node's own prefix is not added to the list
            right = this.getNonNearestPrefixes(((IntermediaryTreeNode) current).getRightChild());

        }
        left.addAll(right);
        return left;
    }

    /**
     * The prefix must name an existing node, as the ancestor prefixes from getClosest do. The bit
     * at the current depth picks the branch because splitBucket gives each child one more depth
     * and one more prefix bit than its fork.
     */
    private ArrayList<KademliaOverlayContact> allSubContacts(String prefix) {
        TreeNode current = this.pseudoroot.getChild();

        while (!current.getPrefix().equals(prefix)) {
            if (prefix.charAt(current.getDepth()) == '1') {
                current = ((IntermediaryTreeNode) current).getLeftChild();
            } else {
                current = ((IntermediaryTreeNode) current).getRightChild();
            }
        }

        return new ArrayList<KademliaOverlayContact>(this.allContacts(current));


    }

    /**
     * Breadth-first over the tree, starting a lookup on an ID made from the prefix of each leaf
     * untouched for over an hour. Nothing here resets lastTimeRefreshed, and the lookup's outcome
     * is ignored.
     */
    public void refreshBuckets() {
        ArrayList<TreeNode> q = new ArrayList<>();
        q.add(this.pseudoroot.getChild());
        while (!q.isEmpty()) {
            TreeNode currentNode = q.remove(0);

            if (currentNode instanceof IntermediaryTreeNode) {
                q.add(((IntermediaryTreeNode) currentNode).getLeftChild());
                q.add(((IntermediaryTreeNode) currentNode).getRightChild());
            } else if (currentNode instanceof LeafTreeNode) {
                LeafTreeNode bucketNode = (LeafTreeNode) currentNode;

                // A bucket is due once more than an hour (3600000L * 1000 microseconds) has passed
                // since it was last refreshed.
                if (Simulator.getCurrentTime() - bucketNode.getLastTimeRefreshed()
                        > 3600000L * 1000) {
                    KademliaOverlayID lookupID = new KademliaOverlayID(
                            KademliaIDUtils.getInstance().getKademliaIDString(bucketNode.getPrefix()));
                    FindKNodesOperation findOp = new FindKNodesOperation(this.selfNode, lookupID,
                            new OperationCallback<ArrayList<KademliaOverlayContact>>() {

                                @Override
                                public void calledOperationFailed(
                                        Operation<ArrayList<KademliaOverlayContact>> op) {

                                }

                                @Override
                                public void calledOperationSucceeded(
                                        Operation<ArrayList<KademliaOverlayContact>> op) {

                                }

                            });
                    findOp.scheduleImmediately();
                }
            }
        }
    }



}
