package diagram;

import au.edu.fendatix.csse.tonyj.cider.canvas.DrawableToken;
import au.edu.fendatix.csse.tonyj.cider.interpreter.Row;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * A row, created by the interpreter when MakeRow applies, drawn as a frame around the boxes
 * it was made from, with its name above.
 */
public class RowToken extends Row implements DrawableToken {

	public RowToken(String name, double y, double span) {
		super(name, y, span);
	}

	Rectangle2D bounds() {
		Rectangle2D r = null;
		// A row that has left the interpreter has no children.
		if (isRegistered()) for (Iterator i = getChildren().iterator(); i.hasNext();) {
			Object child = i.next();
			if (!(child instanceof BoxToken)) continue;
			Rectangle2D b = ((BoxToken) child).bounds();
			if (r == null) r = b; else r.add(b);
		}
		if (r == null) return new Rectangle2D.Double();
		return new Rectangle2D.Double(r.getX() - 10, r.getY() - 10, r.getWidth() + 20, r.getHeight() + 20);
	}

	public void draw(Graphics2D g2d) {
		Rectangle2D r = bounds();
		g2d.setColor(Color.red);
		g2d.draw(r);
		g2d.drawString("row " + get_name(), (float) r.getX(), (float) r.getY() - 4);
	}

	public boolean contains(double x, double y) {
		return bounds().contains(x, y);
	}
}
