/*
 * Drives the generated DiagramInterpreter with Box and Link terminals and checks the parse forest
 * it keeps: two boxes of the same colour joined by a link form one Row, whose solver constraint
 * gives both boxes the same mid_y. The tests cover recognition, rechecking after attribute
 * changes, removal, undo, refused candidates, force-directed layout and forest checking on demand.
 * The fields a, b and l are shared by the tests, and addRow relies on them.
 */
package au.edu.fendatix.csse.tonyj.cider.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

import au.edu.fendatix.csse.tonyj.cider.qoca.QocaConstraint;

/**
 * The runtime through the interpreter that the compiler generates for examples/Diagram.grammar.
 */
public class InterpreterTest {

	DiagramInterpreter interpreter = new DiagramInterpreter();
	/**
	 * a and b share colour 1 but start 10 apart in mid_y, so the Row's equal-height constraint
	 * must move at least one of them.
	 */
	Box a = new Box(1, "a", 0.0, 0.0, 10.0, 10.0);
	Box b = new Box(1, "b", 50.0, 10.0, 10.0, 10.0);
	Link l = new Link(1, 0.0, 0.0, a, b);

	/**
	 * Filters the current symbols by runtime type into a Set, so the order does not matter.
	 */
	static Set symbolsOf(DiagramInterpreter interpreter, Class type) {
		Set found = new HashSet();
		for (Iterator i = interpreter.getAllSymbols().iterator(); i.hasNext();) {
			Object symbol = i.next();
			if (type.isInstance(symbol)) found.add(symbol);
		}
		return found;
	}

	Row addRow() {
		assertTrue(interpreter.addTerminalSymbol(a));
		assertTrue(interpreter.addTerminalSymbol(b));
		assertTrue(interpreter.addTerminalSymbol(l));
		// The test fails here unless exactly one Row exists once the link joins a and b.
		Set rows = symbolsOf(interpreter, Row.class);
		assertEquals(1, rows.size());
		return (Row) rows.iterator().next();
	}

	@Test
	public void terminalsAreRecognisedAsARow() {
		Row row = addRow();
		// The three terminals plus the one Row.
		assertEquals(4, interpreter.getAllSymbols().size());
		assertEquals(Set.of(row), a.getParents());
		assertEquals(Set.of(a, b, l), row.getChildren());
		assertTrue(row.getSiblings().isEmpty());
		// The solver constraint puts both boxes at one height, and the @ce attributes follow it.
		assertEquals(a.get_mid_y(), b.get_mid_y(), 1e-6);
		// The boxes meet strictly between their starting heights of 0 and 10.
		assertTrue(a.get_mid_y() > 0.0 && a.get_mid_y() < 10.0);
		assertEquals(a.get_mid_y(), row.get_y(), 1e-6);
		// The span is 5 + b.mid_x - a.mid_x, which is 5 + 50 - 0 = 55.
		assertEquals(55.0, row.get_span(), 1e-6);
		assertEquals("a", row.get_name());
		String forest = interpreter.forestToString();
		assertTrue(forest, forest.contains("Production Rule 1") && forest.contains(row.toString()));
		assertTrue(forest, forest.endsWith("Parse Forest is up to date\n"));
		// Adding a registered terminal again, or a produced Row, is refused.
		assertFalse(interpreter.addTerminalSymbol(a));
		assertFalse(interpreter.addTerminalSymbol(row));
	}

	@Test
	public void attributeChangesRecheckTheForest() {
		Row row = addRow();
		// Colour 2 breaks the equal-colour condition, so the Row and a's parent go away at once.
		a.set_colour(2);
		assertTrue(symbolsOf(interpreter, Row.class).isEmpty());
		assertTrue(a.getParents().isEmpty());
		a.set_colour(1);
		// Restoring the colour builds a new Row object, so it is fetched again.
		row = (Row) symbolsOf(interpreter, Row.class).iterator().next();
		b.set_mid_x(100.0);
		assertEquals(row.get_span(), 5.0 + b.get_mid_x() - a.get_mid_x(), 1e-6);
		assertTrue(b.get_mid_x() > 90.0);
		// Moving a's height carries b and row.y with it.
		a.set_mid_y(40.0);
		assertEquals(a.get_mid_y(), b.get_mid_y(), 1e-6);
		assertEquals(a.get_mid_y(), row.get_y(), 1e-6);

		// A box of colour 0 is a note only while no link starts from it and another box exists.
		Box n = new Box(0, "n", 200.0, 0.0, 10.0, 10.0);
		interpreter.addTerminalSymbol(n);
		Note note = (Note) symbolsOf(interpreter, Note.class).iterator().next();
		assertEquals(200.0, note.get_x(), 1e-6);
		n.set_mid_x(150.0);
		assertEquals(150.0, note.get_x(), 1e-6);
		// A link starting from n stops it being a Note.
		interpreter.addTerminalSymbol(new Link(1, 0.0, 0.0, n, a));
		assertTrue(symbolsOf(interpreter, Note.class).isEmpty());
	}

	@Test
	public void removalsTakeAwayTheProductionsBuiltOnThem() {
		Row row = addRow();
		// Removing the link also removes the Row built on it, leaving only a and b.
		assertTrue(interpreter.removeTerminalSymbol(l));
		assertEquals(Set.of(a, b), interpreter.getAllSymbols());
		assertTrue(a.getParents().isEmpty());
		// A removed symbol gives null parents, while a registered one gives an empty set.
		assertNull(l.getParents());
		assertFalse(interpreter.removeTerminalSymbol(l));
		interpreter.addTerminalSymbol(l);
		row = (Row) symbolsOf(interpreter, Row.class).iterator().next();
		// removeTerminalSymbol refuses a produced Row, but removeSubTree removes it together with
		// the terminals beneath it.
		assertFalse(interpreter.removeTerminalSymbol(row));
		assertTrue(interpreter.removeSubTree(row));
		assertTrue(interpreter.getAllSymbols().isEmpty());
		assertFalse(a.isRegistered());
	}

	@Test
	public void undoRestoresTheForestAndTheAttributes() {
		Row row = addRow();
		Set before = interpreter.getAllSymbols();
		interpreter.enableUndo();
		int index = interpreter.getUndoIndex();
		interpreter.addTerminalSymbol(new Box(3, "c", 0.0, 80.0, 10.0, 10.0));
		b.set_mid_x(80.0);
		a.set_colour(2);
		interpreter.removeTerminalSymbol(l);
		assertTrue(interpreter.getUndoIndex() > index);
		// Rolling back to the recorded index undoes the new box, the move, the recolour and the
		// removal.
		assertTrue(interpreter.undoActions(index));
		assertEquals(before, interpreter.getAllSymbols());
		assertEquals(Set.of(row), a.getParents());
		assertEquals(1, a.get_colour());
		assertEquals(50.0, b.get_mid_x(), 1e-6);
		// b is back at 50, so the span is 55 again.
		assertEquals(55.0, row.get_span(), 1e-6);
		// The restored production is live: the next check keeps the same row.
		interpreter.checkForest();
		assertEquals(before, interpreter.getAllSymbols());
		interpreter.disableUndo();
		// With undo disabled, undoActions returns false.
		assertFalse(interpreter.undoActions(0));
	}

	@Test
	public void refusedCandidatesLeaveTheRuleToTheNextOne() {
		// Each pair's heights are held 10 apart, so the solver refuses MakeRow's equal heights.
		for (int pair = 0; pair < 2; pair++) {
			Box p = new Box(1, "p", 0.0, 0.0, 10.0, 10.0);
			Box q = new Box(1, "q", 50.0, 10.0, 10.0, 10.0);
			interpreter.addTerminalSymbol(p);
			interpreter.addTerminalSymbol(q);
			// Holding p at 0 and q at 10 makes equal heights impossible, so the link is accepted
			// but no Row forms.
			hold(p, 0.0);
			hold(q, 10.0);
			assertTrue(interpreter.addTerminalSymbol(new Link(1, 0.0, 0.0, p, q)));
			assertTrue(p.getParents().isEmpty());
		}
		// Even after two refused pairs, a and b still form exactly one Row.
		addRow();
	}

	void hold(Box box, double y) {
		QocaConstraint constraint = new QocaConstraint();
		constraint.initializeConstant(box.getConstraintVariable_mid_y(), y);
		assertTrue(interpreter.addConstraint(constraint));
	}

	static double distance(Box p, Box q) {
		return Math.hypot(p.get_mid_x() - q.get_mid_x(), p.get_mid_y() - q.get_mid_y());
	}

	@Test
	public void forceDirectedLayoutSpacesLinkedAndUnlinkedNodes() {
		addRow();
		Box c = new Box(2, "c", 60.0, 20.0, 10.0, 10.0);
		interpreter.addTerminalSymbol(c);
		// c has colour 2, so it has no link and is in no Row.
		double apart = distance(b, c);
		interpreter.applyForceDirectedLayout(100);
		// With the default parameters the linked boxes settle about 25 apart, within 3.
		assertEquals(25.0, distance(a, b), 3.0);
		assertTrue(distance(b, c) > apart);
		assertEquals(a.get_mid_y(), b.get_mid_y(), 1e-6);
		// With the first parameter set to 60, the linked boxes settle about 60 apart.
		interpreter.setForceDirectedLayoutParameters(60.0, 400.0, 0.5);
		interpreter.applyForceDirectedLayout(100);
		assertEquals(60.0, distance(a, b), 3.0);
	}

	@Test
	public void forestCheckingOnDemandAndLogging() throws Exception {
		interpreter.setAutoForestChecking(false);
		addTerminals();
		assertTrue(symbolsOf(interpreter, Row.class).isEmpty());
		interpreter.evaluateProductionRules();
		assertEquals(1, symbolsOf(interpreter, Row.class).size());
		a.set_colour(2);
		// With automatic checking off, a change only marks the forest out of date, and the Row
		// stays until checkForest runs.
		assertEquals(1, symbolsOf(interpreter, Row.class).size());
		assertFalse(interpreter.isUpToDate());
		interpreter.checkForest();
		assertTrue(symbolsOf(interpreter, Row.class).isEmpty());
		a.set_colour(1);
		interpreter.reevaluateForest();
		assertEquals(1, symbolsOf(interpreter, Row.class).size());
		assertTrue(interpreter.isUpToDate());

		// The logging level is static, so it applies to every interpreter: level 6 holds back the
		// creation line and level 4 writes it.
		Interpreter.setLoggingLevel(6);
		int created = createdLogLines();
		new DiagramInterpreter();
		assertEquals(created, createdLogLines());
		Interpreter.setLoggingLevel(4);
		new DiagramInterpreter();
		assertEquals(created + 1, createdLogLines());
	}

	static int createdLogLines() throws Exception {
		String log = new String(Files.readAllBytes(new File("cider0.log").toPath()));
		// A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts the
		// matches even when the log ends with the phrase: "xPyP" splits into 3 pieces, which gives
		// 2.
		return log.split("Interpreter created for Diagram grammar", -1).length - 1;
	}

	void addTerminals() {
		interpreter.addTerminalSymbol(a);
		interpreter.addTerminalSymbol(b);
		interpreter.addTerminalSymbol(l);
	}
}
