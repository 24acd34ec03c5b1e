/*
 * Builds a graph of materials to compute low-level codes, keeping each node's level above the
 * level of every parent linked through addChild. Linking a child at or above its parent's level
 * sinks it, and recursively its descendants, and passing level 99 throws. Nodes are equal by
 * material id. isAncestor finds the path a new link would close into a cycle, and deepCopy copies
 * the graph below a root.
 */
package kd.mmc.mrp.model.table.res;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.mmc.mrp.exception.MRPBizException;

public class TNode {
    private Set<TNode> parents = new HashSet<>();

    private Set<TNode> children = new HashSet<>();

    private String mId;

    private int level = 0;

    public TNode(String mId) {
        this.mId = mId;
    }

    public TNode(String mId, int level) {
        this.mId = mId;
        this.level = level;
    }

    /**
     * Reached only from addChild, after the child has already been sunk below the parent, so in
     * that path its sink does nothing.
     */
    private void addParent(TNode parent) {
        if (parent.level >= this.level) {
            sink(parent.level - this.level + 1, this);
        }
        this.parents.add(parent);
    }

    public void addChild(TNode child) {
        if (this.children.contains(child)) {
            return;
        }
        // Example: this at level 2 and the child at level 1 give delta 2, moving the child to 3,
        // one below this.
        if (child.level <= this.level) {
            sink(this.level - child.level + 1, child);
        }
        this.children.add(child);
        if (!child.parents.contains(this)) {
            child.addParent(this);
        }
    }

    /**
     * Adds delta to the node, then pushes any child not deeper than it down to one level below,
     * repeating through the descendants. In a cycle the levels keep rising, so the 99 check is
     * what ends the recursion, with an exception carrying the material id and level.
     */
    public static void sink(int delta, TNode node) {
        node.level += delta;
        if (node.level > 99) {
            throw new MRPBizException(
                    new ErrorCode("OVERFLOW_MAX_LLC",
                            ResManager.loadKDString("低位码计算超过99层。物料ID：%1$s，层级：%2$s", "TNode_0", "mmc-mrp-mservice", new Object[0])),
                    new Object[] { node.mId, Integer.valueOf(node.level) });
        }
        for (TNode child : node.children) {
            if (child.level <= node.level)
                sink(node.level - child.level + 1, child);
        }
    }

    public Set<TNode> getParents() {
        return this.parents;
    }

    public Set<TNode> getChildren() {
        return this.children;
    }

    public int getLevel() {
        return this.level;
    }

    public String toString() {
        return this.mId;
    }

    /**
     * Tells whether child is among the ancestors of parent by walking up parent links. On success,
     * cycleChecker receives the nodes from the one just below child down to parent. Example: with
     * A parent of B and B parent of C, isAncestor(C, A, list) gives true and list [B, C].
     */
    public static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker) {
        Set<String> visited = new HashSet<>();
        visited.add(parent.mId);
        return isAncestor(parent, child, cycleChecker, visited);
    }

    private static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker, Set<String> visited) {
        if (parent.parents.contains(child)) {
            cycleChecker.add(parent);
            return true;
        }
        for (TNode p : parent.parents) {
            // Tracking visited material ids stops the same ancestor from being walked twice where
            // paths join.
            if (visited.add(p.mId) && isAncestor(p, child, cycleChecker, visited)) {
                cycleChecker.add(parent);
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(this.mId);
    }

    public boolean equals(Object obj) {
        if (obj instanceof TNode) {
            return Objects.equals(this.mId, ((TNode)obj).mId);
        }
        return false;
    }

    /**
     * Copies root and everything reachable through children without sinking: levels are copied as
     * they are and links are set directly. visited maps material id to copy and can be shared
     * between calls. A node already in it is linked to its new parent but not expanded again, so
     * shared subtrees and cycles are copied once.
     */
    public static TNode deepCopy(TNode root, Map<String, TNode> visited) {
        if (root == null) {
            return null;
        }
        Stack<Tuple2<TNode, TNode>> stack = new Stack<>();
        stack.push(new Tuple2(null, root));
        while (!stack.isEmpty()) {
            Tuple2<TNode, TNode> tuple2 = stack.pop();
            TNode current = tuple2.t2;
            TNode newParent = tuple2.t1;
            TNode newNode = visited.get(current.mId);
            if (newNode == null) {
                newNode = new TNode(current.mId, current.level);
            }
            if (newParent != null) {
                newParent.getChildren().add(newNode);
                newNode.getParents().add(newParent);
            }
            // Checked after linking so that every parent edge to an already copied node is still
            // recorded.
            if (visited.get(current.mId) != null) {
                continue;
            }
            visited.put(current.mId, newNode);
            for (TNode child : current.children) {
                if (child != null)
                    stack.push(new Tuple2(newNode, child));
            }
        }
        return visited.get(root.mId);
    }
}
