package au.edu.fendatix.csse.tonyj.cider.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The TokenCanvas is the JComponent that contains all of the individual
 * DrawableTokens that need to be drawn.  This class holds references to
 * all of the current drawables.
 * <p>
 * By default, it has an opaque white background.
 *
 */

public class TokenCanvas extends JPanel {

    /**
     * Kept here rather than in JPanel; setBackground and getBackground use only this field, and
     * paintComponent fills with it.
     */
    private Color backgroundColour = Color.white;
    /**
     * Draw order: index 0 is the top and is painted last; the last index is the bottom and is
     * painted first.
     */
    private List stack;

    // *****************************************************************************
    // *                     Constructors and Initialisation method                *
    // *****************************************************************************
    /*
    * Initialises a new TokenCanvas with a given preferred size
    *
    * @param size the preferred dimension of the canvas
    */
    public TokenCanvas(Dimension size) {
        super();
        setPreferredSize(size);
        // Opaque is correct because paintComponent fills the whole area before drawing tokens.
        setOpaque(true);
        stack = new Vector();
    }

    /*
    * Initialises a new TokenCanvas with a preferred width and height
    *
    * @param width the preferred width of the canvas
    * @param height the preferred height of the canvas
    */
    public TokenCanvas(int width, int height) {
        this(new Dimension(width, height));
    }

    // *****************************************************************************
    // *                           The set and get methods                         *
    // *****************************************************************************
    /*
    * Set the background colour of the canvas
    *
    * @param colour the background color of the canvas
    */
    public void setBackground(Color colour) {
        backgroundColour = colour;
    }

    public Color getBackground() {
        return backgroundColour;
    }

    // *****************************************************************************
    // *                      Overriden painting method                            *
    // *****************************************************************************
    /*
    * Paints the background, and then iterates through the stack of tokens
    * calling their draw methods so they may be drawn on the canvas.
    *
    * @param g the graphics context to draw the component
    */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(backgroundColour);
        g.fillRect(0,0,this.getWidth(),this.getHeight());
        try {
            // Goes from the bottom (last index) to the top (index 0), so lower-index tokens paint
            // over higher ones. If the stack shrinks during the pass, the out-of-range get ends
            // the loop instead of failing the paint.
            for (int i = stack.size()-1;i>=0;i--)
                ((DrawableToken) stack.get(i)).draw((Graphics2D) g);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    // *****************************************************************************
    // *                           The add and remove methods                      *
    // *****************************************************************************
    /**
     * Any class that implements DrawableToken can be added to the canvas.
     *
     * @param token The DrawableToken to be added
     *
     * @return true if the token was not already in the canvas
     */
    public boolean add(DrawableToken token) {
        // Null and duplicate tokens are refused. A new token goes at the end, the bottom, so it
        // paints under every existing token.
        if (token == null) return false;
        if (stack.contains(token)) return false;
        stack.add(token);
        return true;
    }

    /**
     * Moves the given token to the top of the draw stack
     *
     * @param token The DrawableToken to be moved
     *
     * @return true if the token was in the canvas
     */
    public boolean moveToTop(DrawableToken token) {
        // Index 0 is painted last, so it shows above all others.
        return move(0,token);
    }

    /**
     * Moves the given token to the bottom of the draw stack
     *
     * @param token The DrawableToken to be moved
     *
     * @return true if the token was in the canvas
     */
    public boolean moveToBottom(DrawableToken token) {
        // The index is taken before the token is removed, which makes it one past the last index
        // after removal; the insert then acts as an append.
        return move(stack.size()-1,token);
    }

    /**
     * Moves the given token to the position in the stack
     *
     * @param index the new index where the token will be placed
     * @param token The DrawableToken to be moved
     *
     * @return true if the token was in the canvas
     */
    public boolean move(int index, DrawableToken token) {
        // Unknown tokens give false and leave the stack unchanged.
        if (!stack.contains(token)) return false;
        try {
            stack.remove(token);
            stack.add(index,token);
        } catch (ArrayIndexOutOfBoundsException e) {
            // The token was already removed, so an index past the end puts it at the bottom
            // instead of losing it.
            stack.add(token);
        }
        return true;
    }


    /**
     * Removes the DrawableToken from the canvas.
     *
     * @param token the DrawableToken to remove
     *
     * @return true if the token was in the canvas
     */
    public boolean remove(DrawableToken token) {
        // Returns false if the token was not present.
        return stack.remove(token);
    }

    /**
     * To completely clear the canvas, and remove all DrawableTokens
     */
    public void clear() {
        stack.clear();
    }

    // *****************************************************************************
    // *                        Get methods                                        *
    // *****************************************************************************
    /**
     * Returns the total number of DrawableTokens currently in the canvas
     */
    public int getNumTokens() {return stack.size();}

    /**
     * Returns the top token on the order stack
     */
    public DrawableToken getTopToken() {return getToken(0);}

    /**
     * Returns the bottom token on the order stack
     */
    public DrawableToken getBottomToken() {return getToken(stack.size()-1);}

    /**
     * Returns the token at the given index of the stack
     */
    public DrawableToken getToken(int index) {
        try {
            // An index out of range gives null, so getTopToken and getBottomToken return null on
            // an empty canvas.
            return (DrawableToken)stack.get(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns the stack index of the given token
     */
    public int indexOf(DrawableToken token) {return stack.indexOf(token);}

    /**
     * Returns all tokens that contain the point (x, y).
     * For efficiency this should be replaced by a quad tree in each canvas
     */
    public List getTokensContaining(double x, double y) {
        // Results keep stack order, top-most first. The list is new on each call, so changing it
        // does not affect the canvas.
        List result = new Vector();
        try {
            for (int i = 0;i<stack.size();i++) {
                DrawableToken token = (DrawableToken)stack.get(i);
                if (token.contains(x,y)) result.add(token);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return result;
    }


}
