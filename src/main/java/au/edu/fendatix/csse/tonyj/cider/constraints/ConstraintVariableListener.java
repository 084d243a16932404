/*
 * Callback that ConstraintSolver.launchVariableModifiedEvent invokes on each registered listener
 * after a variable's value changes.
 */
package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.util.EventListener;

public interface ConstraintVariableListener extends EventListener {
    void variableModified(ConstraintVariableEvent event);
}
