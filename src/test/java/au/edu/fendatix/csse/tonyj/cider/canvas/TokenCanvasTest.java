/*
 * Checks how TokenCanvas stacks, paints and hit-tests tokens, using Square tokens that log each
 * draw into a shared list. canvas() builds a three-token stack, paint() renders it off screen and
 * resets the log, and each test compares the paint order, pixel colours or hit lists with the
 * stack order. Index 0 is the top of the stack and is painted last, and add puts a new token at
 * the bottom.
 */
package au.edu.fendatix.csse.tonyj.cider.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TokenCanvasTest {

	/** A filled rectangle that records the order in which tokens are painted. */
	static class Square implements DrawableToken {
		/**
		 * Each square is 20 by 20 from its corner, so red covers 0 to 19, green 10 to 29 and blue
		 * 15 to 34 on both axes, and all three overlap at (17, 17).
		 */
		final Rectangle bounds;
		final Color colour;
		final List painted;

		Square(int x, int y, Color colour, List painted) {
			this.bounds = new Rectangle(x, y, 20, 20);
			this.colour = colour;
			this.painted = painted;
		}

		public void draw(Graphics2D g2d) {
			painted.add(this);
			g2d.setColor(colour);
			g2d.fill(bounds);
		}

		public boolean contains(double x, double y) {
			return bounds.contains(x, y);
		}
	}

	List painted = new ArrayList();
	Square red = new Square(0, 0, Color.red, painted);
	Square green = new Square(10, 10, Color.green, painted);
	Square blue = new Square(15, 15, Color.blue, painted);

	/**
	 * Adding in the order red, green, blue leaves red at index 0, the top, and blue at the bottom.
	 */
	TokenCanvas canvas() {
		TokenCanvas canvas = new TokenCanvas(40, 40);
		canvas.setSize(40, 40);
		canvas.add(red);
		canvas.add(green);
		canvas.add(blue);
		return canvas;
	}

	/** Paints the canvas into an image, with no display. */
	BufferedImage paint(TokenCanvas canvas) {
		// Clearing first keeps only this paint in the log.
		painted.clear();
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		canvas.paintComponent(g);
		g.dispose();
		return image;
	}

	@Test
	public void paintsFromTheBottomOfTheStackToIndexZero() {
		TokenCanvas canvas = canvas();
		BufferedImage image = paint(canvas);
		assertEquals(Arrays.asList(new Object[] { blue, green, red }), painted);
		// (12, 12) lies in red and green, and red is painted last, so it wins. (22, 22) lies in
		// green and blue, and green is painted after blue. (39, 0) is in no square and reads
		// white, so paintComponent fills the background.
		assertEquals(Color.red.getRGB(), image.getRGB(12, 12));
		assertEquals(Color.green.getRGB(), image.getRGB(22, 22));
		assertEquals(Color.white.getRGB(), image.getRGB(39, 0));
	}

	@Test
	public void movesChangeThePaintOrder() {
		TokenCanvas canvas = canvas();
		assertTrue(canvas.moveToTop(green));
		assertEquals(Color.green.getRGB(), paint(canvas).getRGB(12, 12));
		assertTrue(canvas.moveToBottom(green));
		paint(canvas);
		assertEquals(Arrays.asList(new Object[] { green, blue, red }), painted);
		// The stack is red, blue, green here, so moving red to index 1 gives blue, red, green,
		// painted in reverse.
		assertTrue(canvas.move(1, red));
		paint(canvas);
		assertEquals(Arrays.asList(new Object[] { green, red, blue }), painted);
		// An index past the end still succeeds and puts the token at the bottom.
		assertTrue(canvas.move(9, blue));
		assertSame(blue, canvas.getBottomToken());
		// A token not on the canvas is refused and is not added.
		assertFalse(canvas.moveToTop(new Square(0, 0, Color.black, painted)));
		assertEquals(3, canvas.getNumTokens());
	}

	@Test
	public void tokensContainingAPointComeInStackOrder() {
		TokenCanvas canvas = canvas();
		assertEquals(Arrays.asList(new Object[] { red, green, blue }), canvas.getTokensContaining(17, 17));
		canvas.moveToTop(blue);
		// Hits come top first, so blue moves to the front of the list.
		assertEquals(Arrays.asList(new Object[] { blue, red, green }), canvas.getTokensContaining(17, 17));
		assertEquals(Arrays.asList(new Object[] { red }), canvas.getTokensContaining(2, 2));
		assertTrue(canvas.getTokensContaining(39, 0).isEmpty());
	}

	@Test
	public void duplicatesAndNullAreRefused() {
		TokenCanvas canvas = canvas();
		assertFalse(canvas.add(red));
		assertFalse(canvas.add((DrawableToken) null));
		assertEquals(3, canvas.getNumTokens());
		assertTrue(canvas.remove(red));
		assertFalse(canvas.remove(red));
		assertTrue(canvas.add(red));
		assertSame(red, canvas.getBottomToken());
	}
}
