package au.edu.fendatix.csse.tonyj.cider.qoca;

import au.edu.fendatix.csse.tonyj.cider.constraints.CannotProcessConstraintException;
import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintExpression;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import qoca.QcConstraint;
import qoca.QcLinPoly;

/**
 * A hard linear constraint "sum of coefficient times variable op constant", op being
 * ==, &lt;= or &gt;=. Generated subclasses fill the fields in their constructors.
 * Equality is identity.
 */
public class QocaConstraint implements Constraint {
    protected double constraintConstant;
    /** QcConstraint.EQ, LE or GE. */
    protected int operation;
    /** ConstraintVariable to Double coefficient. */
    protected Map variableCoefficients = new LinkedHashMap();
    /** What the solver is given. */
    protected QcConstraint constraint;
    /** Stored only: every constraint is hard. */
    private double weight = 1.0;

    public QocaConstraint() {
    }

    /**
     * Parses text such as "2[a.x] + -[b.x] &lt;= 10"; vars[j] is the variable of the j-th bracket.
     * The operator is the first of &lt;=, &gt;=, == found.
     */
    public void initialize(String text, ConstraintVariable[] vars)
            throws CannotProcessConstraintException, ArrayIndexOutOfBoundsException, NumberFormatException {
        String[] ops = {"<=", ">=", "=="};
        int[] codes = {QcConstraint.LE, QcConstraint.GE, QcConstraint.EQ};
        for (int i = 0; i < ops.length; i++) {
            int pos = text.indexOf(ops[i]);
            if (pos != -1) {
                Map coefficients = new LinkedHashMap();
                QocaConstraintExpression.parseTerms(text.substring(0, pos), vars, coefficients, false);
                build(coefficients, codes[i], Double.parseDouble(text.substring(pos + 2).trim()));
                return;
            }
        }
        throw new CannotProcessConstraintException("Missing operation, ==, <= or >=");
    }

    /**
     * param == exp, that is param minus the terms of exp == the constant of exp.
     */
    public void initializeWithEqualsRelationship(ConstraintVariable param, ConstraintExpression exp) {
        QocaConstraintExpression e = (QocaConstraintExpression) exp;
        Map coefficients = new LinkedHashMap();
        coefficients.put(param, Double.valueOf(1.0));
        for (Iterator i = e.variableCoefficients.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            QocaConstraintExpression.addCoefficient(coefficients, (ConstraintVariable) entry.getKey(),
                    -((Double) entry.getValue()).doubleValue());
        }
        build(coefficients, QcConstraint.EQ, e.expConstant);
    }

    public void initializeConstant(ConstraintVariable constraintVariable, double v) {
        Map coefficients = new LinkedHashMap();
        coefficients.put(constraintVariable, Double.valueOf(1.0));
        build(coefficients, QcConstraint.EQ, v);
    }

    /**
     * Whether the constraint holds within tolerance on the variables' solved values.
     */
    public boolean isSatisfied(double tolerance) {
        double lhs = QocaConstraintExpression.sum(variableCoefficients);
        double tol = tolerance + 1e-9 * (1.0 + Math.abs(constraintConstant));
        if (operation == QcConstraint.LE) return lhs <= constraintConstant + tol;
        if (operation == QcConstraint.GE) return lhs >= constraintConstant - tol;
        return Math.abs(lhs - constraintConstant) <= tol;
    }

    public Set getConstraintVariables() {
        return Collections.unmodifiableSet(variableCoefficients.keySet());
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    QcConstraint getQcConstraint() {
        return constraint;
    }

    private void build(Map coefficients, int operation, double constant) {
        QcLinPoly poly = new QcLinPoly();
        for (Iterator i = coefficients.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            poly.addUniqueTerm(((Double) e.getValue()).doubleValue(),
                    ((QocaConstraintVariable) e.getKey()).getQcFloat());
        }
        constraintConstant = constant;
        this.operation = operation;
        variableCoefficients = coefficients;
        constraint = new QcConstraint("c", poly, operation, constant);
    }
}
