/*
 * Applies the example's named transformations through DiagramInterpreter and checks the symbols
 * left afterwards, counting boxes by colour and rows and links by type. Each helper reads the live
 * symbol set on every call, so its counts reflect the state after the last apply. The cases cover
 * single, parallel and mapped application, disjunction, and compound sequences that backtrack
 * through undo, as well as rejection of unknown transformation numbers and bad mappings.
 */
package au.edu.fendatix.csse.tonyj.cider.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Applies the example's transformations (examples/Diagram.transformations) through the
 * generated DiagramInterpreter.
 */
public class TransformationTest {
    /**
     * Tolerance for doubles that the solver has settled.
     */
    private static final double EPS = 1e-6;

    private final DiagramInterpreter interp = new DiagramInterpreter();

    private Box box(int colour, String label, double x) {
        // Every box has mid_y 30 and size 20 by 10, with only x varying, and the add must succeed.
        Box box = new Box(colour, label, x, 30.0, 20.0, 10.0);
        assertTrue(interp.addTerminalSymbol(box));
        return box;
    }

    /**
     * Built fresh on each call, and ordered by the symbol set's iterator, so get(0) is only fixed
     * when there is a single match.
     */
    private List symbols(Class type) {
        List list = new ArrayList();
        for (Iterator i = interp.getAllSymbols().iterator(); i.hasNext();) {
            Object symbol = i.next();
            if (type.isInstance(symbol))
                list.add(symbol);
        }
        return list;
    }

    private int boxes(int colour) {
        int count = 0;
        for (Iterator i = symbols(Box.class).iterator(); i.hasNext();)
            if (((Box) i.next()).get_colour() == colour)
                count++;
        return count;
    }

    /**
     * Passes only on IllegalArgumentException; any other exception propagates and fails the test.
     */
    private void assertThrows(Runnable call) {
        try {
            call.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Rows and links must be equal in number, and the first Row must be named "joined".
     */
    private void assertJoined(int rows) {
        assertEquals(rows, symbols(Row.class).size());
        assertEquals(rows, symbols(Link.class).size());
        Row row = (Row) symbols(Row.class).get(0);
        assertEquals("joined", row.get_name());
    }

    @Test
    public void newTerminalSymbolsJoinTheForestWhichIsRecheckedAfterwards() {
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_AddBoxes));
        assertEquals(1, boxes(2));
        assertEquals(1, boxes(0));
        // MakeNote only matches once both boxes exist, so the rules ran after the transformation.
        assertEquals(1, symbols(Note.class).size());
    }

    @Test
    public void setActionsChangeTheNewSymbolsAttributes() {
        Box old = box(2, "old", 10.0);
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Recolour));
        // Recolour replaces the matched box with a new one rather than editing it, so the old
        // object is gone.
        assertFalse(interp.getAllSymbols().contains(old));
        Box moved = (Box) symbols(Box.class).get(0);
        assertEquals(1, moved.get_colour());
        assertEquals("moved", moved.get_label());
        assertEquals(100.0, moved.get_mid_x(), EPS);
        // mid_y keeps the 30 set by box(), while colour, label and x come from the transformation.
        assertEquals(30.0, moved.get_mid_y(), EPS);
    }

    @Test
    public void applyProductionAndSolverConstraintsJoinTwoBoxes() {
        Box a = box(1, "a", 0.0);
        Box b = box(1, "b", 10.0);
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Connect));
        assertJoined(1);
        // Both added solver constraints hold: the boxes end 50 to 80 apart.
        double gap = Math.abs(a.get_mid_x() - b.get_mid_x());
        // The two constraints hold the x gap between 50 and 80, give or take EPS.
        assertTrue("gap " + gap, gap >= 50.0 - EPS && gap <= 80.0 + EPS);
    }

    @Test
    public void withoutAMatchNothingChangesAndUnknownNumbersAreRejected() {
        Box only = box(1, "only", 0.0);
        // One box of colour 1 matches neither Recolour, which needs colour 2, nor Connect, which
        // needs two boxes of colour 1, so every call leaves the box as it was.
        assertFalse(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Recolour));
        assertFalse(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Connect));
        assertFalse(interp.applyTransformationInParallel(DiagramInterpreter.TRANSFORMATION_Recolour));
        assertEquals(1, interp.getAllSymbols().size());
        assertSame(only, symbols(Box.class).get(0));
        assertEquals("only", only.get_label());
        // Both calls must throw IllegalArgumentException rather than return false.
        assertThrows(() -> interp.applyTransformation(99));
        assertThrows(() -> interp.applyTransformationInParallel(0));
    }

    @Test
    public void transformationWithoutInputsAppliesOnlyWhileItsConditionHolds() {
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Seed));
        // A box of colour 0 exists now, so Seed's condition fails and nothing is applied.
        assertFalse(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Seed));
        assertFalse(interp.applyTransformationInParallel(DiagramInterpreter.TRANSFORMATION_Seed));
        // Only the box that Seed made remains.
        assertEquals(1, interp.getAllSymbols().size());
    }

    @Test
    public void normalApplyChangesOneMatchAndParallelApplyChangesAll() {
        box(2, "x", 0.0);
        box(2, "y", 50.0);
        box(2, "z", 90.0);
        // A normal apply recolours one of the three matches, leaving 2 of colour 2, and the
        // parallel apply recolours both of them, leaving 0 of colour 2 and 3 of colour 1.
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Recolour));
        assertEquals(2, boxes(2));
        assertTrue(interp.applyTransformationInParallel(DiagramInterpreter.TRANSFORMATION_Recolour));
        assertEquals(0, boxes(2));
        assertEquals(3, boxes(1));
    }

    @Test
    public void mappingBindsOnlyTheGivenCandidates() {
        Box x = box(2, "x", 0.0);
        Box y = box(2, "y", 50.0);
        Map candidates = new HashMap();
        Set set = new HashSet();
        // The mapping is keyed by the variable name "b" and holds a set of symbol nodes, and only
        // y is offered, so x is left alone.
        set.add(y.getSymbolNode());
        candidates.put("b", set);
        assertTrue(interp.applyTransformationWithMapping(DiagramInterpreter.TRANSFORMATION_Recolour, false, candidates));
        assertTrue(interp.getAllSymbols().contains(x));
        assertFalse(interp.getAllSymbols().contains(y));
        assertEquals(1, boxes(2));

        // A bare symbol in place of a set is rejected, and so is an empty mapping for Tidy.
        candidates.put("b", y);
        assertThrows(() -> interp.applyTransformationWithMapping(DiagramInterpreter.TRANSFORMATION_Recolour, false, candidates));
        assertThrows(() -> interp.applyTransformationWithMapping(DiagramInterpreter.TRANSFORMATION_Tidy, false, new HashMap()));
    }

    @Test
    public void disjunctionAppliesTheFirstComponentThatSucceeds() {
        // No box of colour 2: Recolour fails, so AddBoxes is applied.
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Tidy));
        // AddBoxes adds one box of colour 2 and one of colour 0.
        assertEquals(2, symbols(Box.class).size());
        // Now Recolour succeeds and AddBoxes is not tried.
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Tidy));
        // Recolour replaces a box rather than adding one, so the count stays at 2.
        assertEquals(2, symbols(Box.class).size());
        assertEquals(0, boxes(2));
        assertEquals(1, boxes(1));
    }

    @Test
    public void compoundAppliesItsPartsInOrder() {
        box(2, "x", 0.0);
        box(2, "y", 40.0);
        box(1, "z", 80.0);
        // Recolour, Connect, then Recolour! until no box of colour 2 is left.
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Build));
        // The first Recolour and z give Connect two boxes of colour 1, and the repeated Recolour
        // then turns the last colour-2 box to colour 1.
        assertJoined(1);
        assertEquals(0, boxes(2));
        assertEquals(3, boxes(1));
        // Applying a compound transformation in parallel is rejected.
        assertThrows(() -> interp.applyTransformationInParallel(DiagramInterpreter.TRANSFORMATION_Build));
    }

    @Test
    public void compoundBacktracksThroughUndoWhenALaterPartFails() {
        Box x = box(2, "x", 0.0);
        // Recolour succeeds but Connect finds one box of colour 1: Recolour is undone, and the
        // alternative, Connect alone, fails too.
        assertFalse(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Build));
        // assertSame shows the undo brought back the original box object, not a copy.
        assertEquals(1, interp.getAllSymbols().size());
        assertSame(x, symbols(Box.class).get(0));
        assertEquals("x", x.get_label());
        // With a second box of colour 1 the alternative applies, and x is recoloured afterwards.
        box(1, "z", 80.0);
        box(1, "w", 120.0);
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Build));
        assertEquals(1, symbols(Row.class).size());
        assertEquals(0, boxes(2));
    }

    /**
     * The timeout bounds the backtracking search.
     */
    @Test(timeout = 30000)
    public void compoundBacktracksPastTheBuiltInComponents() {
        box(2, "x", 0.0);
        // Connect finds no two boxes of colour 1, and ForceDirectedLayout and CheckForest have
        // no other solution, so the compound fails.
        assertFalse(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Recheck));
        box(1, "a", 0.0);
        box(1, "b", 10.0);
        // With two boxes of colour 1, Connect succeeds and the whole compound applies.
        assertTrue(interp.applyTransformation(DiagramInterpreter.TRANSFORMATION_Recheck));
        assertJoined(1);
    }
}
