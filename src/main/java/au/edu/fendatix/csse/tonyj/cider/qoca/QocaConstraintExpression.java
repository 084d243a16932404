package au.edu.fendatix.csse.tonyj.cider.qoca;

import au.edu.fendatix.csse.tonyj.cider.constraints.CannotProcessConstraintException;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintExpression;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A linear expression: expConstant plus the sum of coefficient times variable.
 * Generated subclasses fill the fields in their constructors.
 */
public class QocaConstraintExpression implements ConstraintExpression {
    protected double expConstant = 0.0;
    /** ConstraintVariable to Double coefficient. */
    protected Map variableCoefficients = new LinkedHashMap();

    public QocaConstraintExpression() {
    }

    /**
     * Parses text such as "[a.x] + 0.5[b.x] + 5"; vars[j] is the variable of the j-th bracket.
     */
    public void initialize(String definition, ConstraintVariable[] vars)
            throws CannotProcessConstraintException, ArrayIndexOutOfBoundsException, NumberFormatException {
        variableCoefficients.clear();
        expConstant = parseTerms(definition, vars, variableCoefficients, true);
    }

    /**
     * The value on the variables' solved values.
     */
    public double evaluate() {
        return expConstant + sum(variableCoefficients);
    }

    public Set getConstraintVariables() {
        return Collections.unmodifiableSet(variableCoefficients.keySet());
    }

    /**
     * Parses terms joined by '+': "c[name]" (an empty c means 1, "-" means -1) and, if allowed,
     * bare constants. Puts each variable's coefficient into coefficients and returns the sum of
     * the constants. The j-th bracket is vars[j].
     */
    static double parseTerms(String text, ConstraintVariable[] vars, Map coefficients, boolean constantsAllowed) {
        double constant = 0.0;
        int varIndex = 0;
        Set seen = new HashSet();
        String[] terms = text.split("\\+");
        for (int i = 0; i < terms.length; i++) {
            String term = terms[i].trim();
            int pos = term.indexOf('[');
            if (pos == -1) {
                if (!constantsAllowed) {
                    throw new CannotProcessConstraintException("Missing [ symbol in polynomial term");
                }
                constant += Double.parseDouble(term);
                continue;
            }
            if (!term.endsWith("]")) {
                throw new CannotProcessConstraintException
                        ("Expecting each variable designation to be within square brackets []");
            }
            String coefText = term.substring(0, pos).trim();
            double coef = coefText.equals("") ? 1.0 : coefText.equals("-") ? -1.0 : Double.parseDouble(coefText);
            if (!seen.add(term.substring(pos))) {
                throw new CannotProcessConstraintException("Each variable may appear only once");
            }
            addCoefficient(coefficients, vars[varIndex++], coef);
        }
        return constant;
    }

    /** Adds coef to the coefficient of v. */
    static void addCoefficient(Map coefficients, ConstraintVariable v, double coef) {
        Double old = (Double) coefficients.get(v);
        coefficients.put(v, Double.valueOf(old == null ? coef : old.doubleValue() + coef));
    }

    /** The sum of coefficient times solved value. */
    static double sum(Map coefficients) {
        double total = 0.0;
        for (Iterator i = coefficients.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            total += ((Double) e.getValue()).doubleValue() * ((ConstraintVariable) e.getKey()).getSolvedValue();
        }
        return total;
    }
}
