/*
 * Tests TNode, the node type used for low-level codes. A child's level is pushed below the deepest
 * of its parents, and a move is carried down through the whole subtree. isAncestor reports the
 * path between two nodes. A cycle keeps pushing levels down until they pass the maximum, and then
 * an OVERFLOW_MAX_LLC error is thrown.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.exception.MRPBizException;

class TNodeTest {

    @Test
    void childrenSinkBelowEveryParent() {
        TNode a = new TNode("A");
        TNode b = new TNode("B");
        TNode c = new TNode("C");
        a.addChild(b);
        b.addChild(c);
        // C is reachable from A directly and through B. It takes the deeper level, 2, not 1.
        a.addChild(c);
        assertEquals(1, b.getLevel());
        assertEquals(2, c.getLevel());

        // A new top above A pushes the whole tree one level down.
        TNode top = new TNode("T");
        TNode a2 = new TNode("A2", 1);
        a2.addChild(a);
        top.addChild(a2);
        // A moves from 0 to 2 and C moves from 2 to 4. Every node below A shifts by the same two
        // levels.
        assertEquals(2, a.getLevel());
        assertEquals(4, c.getLevel());
    }

    @Test
    void isAncestorGivesTheCyclePath() {
        TNode a = new TNode("A");
        TNode b = new TNode("B");
        TNode c = new TNode("C");
        a.addChild(b);
        b.addChild(c);
        List<TNode> path = new ArrayList<>();
        assertTrue(TNode.isAncestor(c, a, path));
        // The path lists the nodes from just below A down to C: B, then C.
        assertEquals("[B, C]", path.toString());
        // The reverse query fails, because C has no children.
        assertFalse(TNode.isAncestor(a, c, new ArrayList<>()));
    }

    @Test
    void aCycleOverflowsTheMaximumLevel() {
        TNode a = new TNode("A");
        TNode b = new TNode("B");
        a.addChild(b);
        // Adding A under B closes a loop, so each push sends the other node further down until a
        // level goes beyond 99.
        MRPBizException e = assertThrows(MRPBizException.class, () -> b.addChild(a));
        assertEquals("OVERFLOW_MAX_LLC", e.getErrorCode().getCode());
        assertTrue(a.getLevel() > 99 || b.getLevel() > 99);
    }
}
