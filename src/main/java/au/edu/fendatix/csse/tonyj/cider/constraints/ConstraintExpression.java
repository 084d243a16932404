/*
 * An expression built from a text definition over ConstraintVariables, which is then evaluated to
 * a double value.
 */
package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.util.Set;

public interface ConstraintExpression {
    void initialize(String definition, ConstraintVariable[] vars) throws CannotProcessConstraintException,
            ArrayIndexOutOfBoundsException, NumberFormatException;

    double evaluate();

    Set getConstraintVariables();
}
