package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.util.Set;

/**
 * A single Constraint.
 *
 */

public interface Constraint {

    /**
     * Initialises the constraint statement.
     *
     * @param constraint the definition of the constraint
     * @param vars an array of ConstraintVariables which are referred to by the constraint
     */
    void initialize(String constraint, ConstraintVariable[] vars) throws CannotProcessConstraintException,
            ArrayIndexOutOfBoundsException, NumberFormatException;

    /**
     * Sets this constraint to mean param equals the value of exp.
     */
    void initializeWithEqualsRelationship(ConstraintVariable param, ConstraintExpression exp);

    /**
     * Sets this constraint to hold the variable at the fixed value v.
     */
    void initializeConstant(ConstraintVariable constraintVariable, double v);

    boolean isSatisfied(double value);

    Set getConstraintVariables();

    /**
     * Its meaning for solving depends on the solver implementation.
     */
    void setWeight(double weight);

    double getWeight();
}
