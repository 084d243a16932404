package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.util.EventObject;

/**
 * The GrammarSymbolEvent is fired whenever a list of symbols is modified.
 *
 * This event is important as it allows the Interpreter, and GUI to know whether a symbol
 * has been added, removed or modified.
 * The attributes of the grammar symbols are visible to the Interpreter - however, it is
 * merely an optimisation technique to try to retain some class structure, but using less
 * class hierachy.
 *
 *    ---------------------------------WARNING-------------------------------------
 *        A GrammarSymbolEvent does not necessarily imply that a symbol has
 *        changed at some point in the receiver's life!
 *        It merely gives a snapshot in time that the symbol is in the listener
 *        when a symbol is added or removed from a list.
 *        It does not necessarily mean that a symbol has been added or removed to that list
 *    -----------------------------------------------------------------------------
 *
 */

public class GrammarSymbolEvent extends EventObject {
	/**
	 * The symbol the event is about; the source is the object that fired it.
	 */
	private GrammarSymbol symbol;
    /**
     * One of SYMBOL_ADDED, SYMBOL_REMOVED or SYMBOL_MODIFIED.
     */
    private int eventType;

    // *****************************************************************************
    // *               The event type constants to distinguish between difference  *
    // *               events.                                                     *
    // *****************************************************************************
    /** Tells the Interpreter that a symbol has been added to a list */
    public static final int SYMBOL_ADDED = 1;
    /** Tells the Interpreter that a symbol has been removed from a list */
    public static final int SYMBOL_REMOVED = 2;
    /** Tells the Interpreter that a symbol has been modified */
    public static final int SYMBOL_MODIFIED = 3;

    // *****************************************************************************
    // *               The constructor and get methods                             *
    // *****************************************************************************
    public GrammarSymbolEvent(Object source, GrammarSymbol symbol, int eventType) {
        // EventObject requires a non-null source.
        super(source);
        this.symbol = symbol;
        this.eventType = eventType;
    }

    public GrammarSymbol getGrammarSymbol() {return symbol;}

    public int getEventType() {return eventType;}

}
