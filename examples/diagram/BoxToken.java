/*
 * Draws a box as a filled rectangle centred on its mid point, outlined in black with its label
 * inside, and hit-tests points against that rectangle. Both draw and contains use bounds, so the
 * drawn and clickable areas match.
 */
package diagram;

import au.edu.fendatix.csse.tonyj.cider.canvas.DrawableToken;
import au.edu.fendatix.csse.tonyj.cider.interpreter.Box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A box drawn as a filled rectangle with its label; colour 0 is a yellow note.
 */
public class BoxToken extends Box implements DrawableToken {

	static final Color[] COLOURS = { Color.yellow, Color.cyan, Color.pink, Color.green };

	public BoxToken(int colour, String label, double mid_x, double mid_y, double width, double height) {
		super(colour, label, mid_x, mid_y, width, height);
	}

	Rectangle2D bounds() {
		return new Rectangle2D.Double(get_mid_x() - get_width() / 2, get_mid_y() - get_height() / 2, get_width(), get_height());
	}

	public void draw(Graphics2D g2d) {
		Rectangle2D r = bounds();
		// Colour indices wrap modulo four, so colour 5 is drawn cyan like colour 1.
		g2d.setColor(COLOURS[get_colour() % COLOURS.length]);
		g2d.fill(r);
		g2d.setColor(Color.black);
		g2d.draw(r);
		g2d.drawString(get_label(), (float) r.getX() + 4, (float) r.getCenterY() + 4);
	}

	public boolean contains(double x, double y) {
		return bounds().contains(x, y);
	}
}
