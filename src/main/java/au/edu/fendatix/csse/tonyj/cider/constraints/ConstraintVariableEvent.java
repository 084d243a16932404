package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.util.EventObject;

/**
 * The ConstraintVariableEvent is fired whenever a variable in a
 * ConstraintSolver is to be changed.  The interpreter listens for
 * these events, and updates the grammar symbols and attributes.
 * <p>
 * Attribute values only need to be updated once by the interpreter -
 * variables only exist as an optimisation method of retaining constraints
 * between interpretation loops.
 *
 */

public class ConstraintVariableEvent extends EventObject {
    private ConstraintVariable variable;
    /**
     * Only VARIABLE_MODIFIED is defined so far.
     */
    private int eventType;
    /**
     * The variable's value before the change; its current value comes from the variable itself.
     */
    private Double oldValue;

    // *****************************************************************************
    // *               The event type constants to distinguish between difference  *
    // *               events.                                                     *
    // *****************************************************************************
    /** Tells all ConstraintVariableListeners that a variable has been modified */
    public static final int VARIABLE_MODIFIED = 1;

    // *****************************************************************************
    // *               The constructor and get methods                             *
    // *****************************************************************************
    public ConstraintVariableEvent(Object source, ConstraintVariable variable, int eventType, Double oldValue) {
        super(source);
        this.variable = variable;
        this.eventType = eventType;
        this.oldValue = oldValue;
    }

    public ConstraintVariable getConstraintVariable() {return variable;}

    public int getEventType() {return eventType;}
    
    public Double getOldValue() {return oldValue;}
}
