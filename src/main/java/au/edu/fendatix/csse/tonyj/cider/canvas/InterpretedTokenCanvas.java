package au.edu.fendatix.csse.tonyj.cider.canvas;

import au.edu.fendatix.csse.tonyj.cider.interpreter.GrammarSymbol;
import au.edu.fendatix.csse.tonyj.cider.interpreter.GrammarSymbolEvent;
import au.edu.fendatix.csse.tonyj.cider.interpreter.GrammarSymbolListener;
import au.edu.fendatix.csse.tonyj.cider.interpreter.Interpreter;

import java.awt.Dimension;
import java.util.Iterator;

/**
 * The InterpretedTokenCanvas is a TokenCanvas whose DrawableTokens are kept
 * in step with the terminal symbols of an Interpreter.
 * <p>
 * By default, it has an opaque white background.
 *
 */

public class InterpretedTokenCanvas extends TokenCanvas implements GrammarSymbolListener {

    /**
     * The interpreter owns the symbol set; this canvas only mirrors its DrawableToken terminals in
     * the draw stack.
     */
    private Interpreter interpreter;

    // *****************************************************************************
    // *                     Constructors and Initialisation method                *
    // *****************************************************************************

    public InterpretedTokenCanvas(Dimension size, Interpreter interpreter) {
        // Must run first, since it creates the draw stack that the seeding loop below fills.
        super(size);
        this.interpreter = interpreter;
        this.interpreter.setJComponent(this);
        // The listener is registered before the existing symbols are copied in, so none are
        // missed; a symbol seen both ways is added once, because TokenCanvas.add rejects
        // duplicates.
        interpreter.addGrammarSymbolListener(this);
        for (Iterator i = interpreter.getAllSymbols().iterator(); i.hasNext();) {
            GrammarSymbol symbol = (GrammarSymbol) i.next();
            // super.add is used because this class's add forwards to the interpreter rather than
            // touching the draw stack.
            if (symbol instanceof DrawableToken) super.add((DrawableToken) symbol);
        }
    }

    /*
    * Initialises a new InterpretedTokenCanvas with a preferred width and height
    *
    * @param width the preferred width of the canvas
    * @param height the preferred height of the canvas
    */
    public InterpretedTokenCanvas(int width, int height, Interpreter interpreter) {
        this(new Dimension(width, height), interpreter);
    }

    // *****************************************************************************
    // *                     GrammarSymbolListener Methods                         *
    // *****************************************************************************
    /**
     * The symbolAdded method of interface GrammarSymbolListener to update
     * the list of tokens in the canvas when a new terminal is added to the grammar
     */
    public void symbolAdded(GrammarSymbolEvent event) {
        GrammarSymbol grammarSymbol = event.getGrammarSymbol();
        // Symbols that are not DrawableTokens are kept by the interpreter but never drawn here.
        if (grammarSymbol instanceof DrawableToken) super.add((DrawableToken) grammarSymbol);
    }

    /**
     * The symbolRemoved method of interface GrammarSymbolListener to update
     * the list of tokens in the canvas when a terminal is removed from the grammar
     */
    public void symbolRemoved(GrammarSymbolEvent event) {
        GrammarSymbol grammarSymbol = event.getGrammarSymbol();
        if (grammarSymbol instanceof DrawableToken) super.remove((DrawableToken) grammarSymbol);
    }

    /**
     * The symbolModified method of interface GrammarSymbolListener
     * Nothing to do
     */
    public void symbolModified(GrammarSymbolEvent event) {
    }

    // *****************************************************************************
    // *                           Override add and remove methods                 *
    // *****************************************************************************
    /**
     * Any class that implements DrawableToken can be added to the canvas.
     *
     * @param token The DrawableToken to be added
     *
     * @return true if the token was not already in the canvas
     */
    public boolean add(DrawableToken token) {
        // Only GrammarSymbols can go to the interpreter; any other token gets false and never
        // appears on this canvas.
        GrammarSymbol symbol;
        try {
            symbol = (GrammarSymbol)token;
        } catch (ClassCastException e) {
            return false;
        }
        // Only the interpreter changes here; in this class the draw stack changes only in
        // symbolAdded.
        return interpreter.addTerminalSymbol(symbol);
    }


    /**
     * Removes the DrawableToken from the canvas.
     *
     * @param token the DrawableToken to remove
     *
     * @return true if the token was in the canvas
     */
    public boolean remove(DrawableToken token) {
        GrammarSymbol symbol;
        try {
            symbol = (GrammarSymbol)token;
        } catch (ClassCastException e) {
            return false;
        }
        // The token leaves the draw stack only through symbolRemoved.
        return interpreter.removeTerminalSymbol(symbol);
    }

    // *****************************************************************************
    // *                        Get methods                                        *
    // *****************************************************************************
    public Interpreter getInterpreter() {return interpreter;}

}
