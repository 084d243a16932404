package au.edu.fendatix.csse.tonyj.cider.canvas;

import java.awt.Graphics2D;

/**
 * The interface that defines a drawable token.
 * Any token that is to be drawn in the canvas panel
 * must implement this interface.
 *
 */

public interface DrawableToken {

    /*
    * The draw method of the DrawableToken.  This method
    * will be called automatically by the TokenCanvas from
    * within the paintComponent method.
    *
    * @param g2d the graphics context to perform the drawing
    */
    void draw(Graphics2D g2d);

    /*
    * Checks whether the drawable token contains the point (x, y)
    *
    * @param x the x coordinates of the point
    * @param y the y coordinates of the point
    */
    boolean contains(double x, double y);
}
