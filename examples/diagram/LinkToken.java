/*
 * Draws a link as a dark grey line between its two nodes' centres and counts a point as on the
 * link when it lies within 3 units of that segment.
 */
package diagram;

import au.edu.fendatix.csse.tonyj.cider.canvas.DrawableToken;
import au.edu.fendatix.csse.tonyj.cider.interpreter.Link;
import au.edu.fendatix.csse.tonyj.cider.layout.GraphNodeInt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * A link drawn as a line between the centres of its two nodes.
 */
public class LinkToken extends Link implements DrawableToken {

	public LinkToken(int strength, double mid_x, double mid_y, GraphNodeInt node1, GraphNodeInt node2) {
		super(strength, mid_x, mid_y, node1, node2);
	}

	Line2D line() {
		// The segment is rebuilt on each call, so it follows the nodes when they move.
		return new Line2D.Double(get_node1().get_mid_x(), get_node1().get_mid_y(), get_node2().get_mid_x(), get_node2().get_mid_y());
	}

	public void draw(Graphics2D g2d) {
		g2d.setColor(Color.darkGray);
		g2d.draw(line());
	}

	public boolean contains(double x, double y) {
		return line().ptSegDist(x, y) < 3;
	}
}
