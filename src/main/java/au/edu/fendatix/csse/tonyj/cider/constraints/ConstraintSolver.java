package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The ConstraintSolver interface.   A ConstraintSolver accepts constraints and variables,
 * and then has the ability to solve all of the constraints and variables.
 * <p>
 * The ConstraintSolver can then pass updated values of the solved (external)
 * variables to any registered listeners.  The ConstraintVariable class is
 * visible to the rest of the system.
 *
 */

public abstract class ConstraintSolver {
    /**
     * Created on the first addConstraintVariableListener, so it stays null while no listener has
     * been registered.
     */
    private List listeners;

    /**
     * Adds an external variable to the ConstraintSolver
     * @param variable the external ConstraintVariable to add
     */
    public abstract void addVariable(ConstraintVariable variable);

    /**
     * Removes a variable from the ConstraintSolver
     * @param variable the external ConstraintVariable to remove
     */
    public abstract boolean removeVariable(ConstraintVariable variable);


    /**
     * Adds a constraint to the ConstraintSolver.
     * @param constraint the constraint to add
     */
    public abstract boolean addConstraint(Constraint constraint);

    /**
     * Removes a constraint from the ConstraintSolver
     * @param constraint the constraint to remove
     */
    public abstract boolean removeConstraint(Constraint constraint);

    /**
     * Marks a constraint variable as an edit variable
     *
     * @param variable the constraint variable to edit
     */
    public abstract void addEditVariable(ConstraintVariable variable);

    /**
     * Returns a Set of all valid constraints
     */
    public abstract Set getConstraints();

    /**
     * Returns a Set of the external ConstraintVariables
     */
    public abstract Set getConstraintVariables();

    /**
     * Adds a ConstraintVariableListener, which will be notified any changes in
     * the variable values which follow a run of the resolve() method.
     * These changes result implicitly by algorithm, and not by the variable
     * being explicitly edited by the interpreter.
     * @param listener The ConstraintVariableListener object to add
    */
    public synchronized void addConstraintVariableListener(ConstraintVariableListener listener) {
        // The list is not checked for duplicates, so a listener added twice is notified twice.
        if (listeners==null) listeners = new LinkedList();
        listeners.add(listener);
    }

    /**
     * Removes a ConstraintVariableListener
     * @param listener The ConstraintVariableListener object to remove
    */
    public synchronized void removeConstraintVariableListener(ConstraintVariableListener listener) {
        // Removes one registration only; before any add, this does nothing.
        if (listeners!=null) listeners.remove(listener);
    }

    /**
     * Launches a ConstraintVariableEvent to each listener of the ConstraintVariableListener
     * interface.  This indicates that the variable value of the external constraint
     * variable has changed, and any Terminal Symbols linked to the variable should be
     * notified.
     * @param variable the external constraint variable where the value changed
     */
    public void launchVariableModifiedEvent(ConstraintVariable variable, Double oldValue) {
        // With no listeners, no event is built.
        if (listeners == null) return;
        // The event source is this solver, and oldValue is the value before the change. Every
        // listener receives the same event object.
        ConstraintVariableEvent event = new ConstraintVariableEvent(this,variable,ConstraintVariableEvent.VARIABLE_MODIFIED, oldValue);
        // A copy taken under the lock, so that listeners added or removed meanwhile, by another
        // thread or by a listener itself, do not disturb the dispatch.
        List current;
        synchronized (this) {
            current = new LinkedList(listeners);
        }
        for (Iterator i = current.iterator();i.hasNext();) {
            ((ConstraintVariableListener) i.next()).variableModified(event);
        }
        return;
    }

    /**
     * Solves the constraints and variables.  Individual variables should be
     * edited before calling solve
     */
    public abstract void solve();

    /**
     * Resolves the constraints and variables.  Individual variables should be
     * edited before calling solve.
     * All external triggers of the constraint solver should come from the resolve call.
     * solve() is directly called from resolve().
     */
    public abstract void resolve();

}
