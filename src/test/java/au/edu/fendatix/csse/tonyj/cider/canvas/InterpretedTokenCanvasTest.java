package au.edu.fendatix.csse.tonyj.cider.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.edu.fendatix.csse.tonyj.cider.interpreter.DiagramInterpreter;

import diagram.BoxToken;
import diagram.LinkToken;
import diagram.RowToken;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Runs the canvas on the example grammar's generated interpreter, whose Box, Link and Row
 * symbols are created as the example's drawable classes.
 */
public class InterpretedTokenCanvasTest {

	DiagramInterpreter interpreter = new DiagramInterpreter();
	InterpretedTokenCanvas canvas = new InterpretedTokenCanvas(400, 300, interpreter);
	BoxToken a = new BoxToken(1, "a", 100, 100, 60, 30);
	BoxToken b = new BoxToken(1, "b", 250, 101, 60, 30);
	LinkToken link = new LinkToken(1, 175, 100, a, b);

	/** The rows on the canvas. */
	List rows() {
		List rows = new ArrayList();
		for (int i = 0; i < canvas.getNumTokens(); i++)
			if (canvas.getToken(i) instanceof RowToken) rows.add(canvas.getToken(i));
		return rows;
	}

	@Test
	public void addedTokensReachTheInterpreterAndAppearOnce() {
		assertTrue(canvas.add(a));
		assertTrue(canvas.add(b));
		assertTrue(canvas.add(link));
		assertFalse(canvas.add(a));
		assertTrue(interpreter.getAllSymbols().contains(link));
		// The row MakeRow produced is on the canvas too, under the symbols it was made from.
		assertEquals(4, canvas.getNumTokens());
		assertEquals(1, rows().size());
		assertTrue(interpreter.getAllSymbols().contains(rows().get(0)));
		assertEquals(3, canvas.indexOf((RowToken) rows().get(0)));
		// A second canvas starts with the interpreter's drawable symbols, each once.
		assertEquals(4, new InterpretedTokenCanvas(400, 300, interpreter).getNumTokens());
	}

	@Test
	public void symbolsTheInterpreterRemovesLeaveTheCanvas() {
		canvas.add(a);
		canvas.add(b);
		canvas.add(link);
		assertTrue(canvas.remove(link));
		assertEquals(2, canvas.getNumTokens());
		assertTrue(rows().isEmpty());
		assertFalse(interpreter.getAllSymbols().contains(link));
		assertTrue(interpreter.removeTerminalSymbol(b));
		assertEquals(1, canvas.getNumTokens());
		assertEquals(-1, canvas.indexOf(b));
	}

	@Test
	public void tokensThatAreNotSymbolsAreRefused() {
		DrawableToken plain = new DrawableToken() {
			public void draw(Graphics2D g2d) {}
			public boolean contains(double x, double y) { return false; }
		};
		assertFalse(canvas.add(plain));
		assertFalse(canvas.remove(plain));
		assertEquals(0, canvas.getNumTokens());
		assertTrue(interpreter.getAllSymbols().isEmpty());
	}
}
