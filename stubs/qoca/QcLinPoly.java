/*
 * Stand-in for the external qoca library, which no registry serves: own code written from its
 * callers, with only the members they call. A linear polynomial, a sum of coefficient times
 * variable terms.
 */
package qoca;

import java.util.ArrayList;
import java.util.List;

public class QcLinPoly {
    private List coefficients = new ArrayList();
    private List variables = new ArrayList();

    /**
     * Adds coefficient * variable; a variable already present has the coefficient added to its term.
     */
    public void addUniqueTerm(double coefficient, QcFloat variable) {
        int i = variables.indexOf(variable);
        if (i == -1) {
            variables.add(variable);
            coefficients.add(Double.valueOf(coefficient));
        } else {
            coefficients.set(i, Double.valueOf(getCoefficient(i) + coefficient));
        }
    }

    public int size() {
        return variables.size();
    }

    public double getCoefficient(int i) {
        return ((Double) coefficients.get(i)).doubleValue();
    }

    public QcFloat getVariable(int i) {
        return (QcFloat) variables.get(i);
    }
}
