/*
 * Stand-in for the external qoca library, which no registry serves: own code written from its
 * callers, with only the members they call. Holds variables and hard linear constraints and
 * finds the values that satisfy the constraints while minimising
 * sum weight * (value - desired)^2. The work is handed to ojAlgo, with a model rebuilt on every
 * call: a quadratic programme for solve, a linear programme with no objective for the feasibility
 * check of addConstraint. Each == row is given as two one-sided rows, which ojAlgo's convex
 * solver needs when equalities are redundant.
 */
package qoca;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

public class QcSolver {
    /** Weights are floored here so the objective stays strictly convex. */
    private static final double MIN_WEIGHT = 1e-6;

    private Set variables = new LinkedHashSet();
    private Set constraints = new LinkedHashSet();

    public void addVar(QcFloat variable) {
        variables.add(variable);
    }

    public boolean removeVar(QcFloat variable) {
        return variables.remove(variable);
    }

    /**
     * Keeps the constraint only if it can be satisfied together with those already held;
     * no value is changed either way.
     */
    public boolean addConstraint(QcConstraint constraint) {
        if (!constraints.add(constraint)) return false;
        if (!feasible(constrainedFloats())) {
            constraints.remove(constraint);
            return false;
        }
        return true;
    }

    public boolean removeConstraint(QcConstraint constraint) {
        return constraints.remove(constraint);
    }

    /**
     * Sets the value of every held variable, and of every variable in a held constraint.
     * Returns false, changing nothing, if the constraints cannot be satisfied.
     */
    public boolean solve() {
        Map floats = constrainedFloats();
        double[] x = minimise(floats);
        if (x == null) return false;
        for (Iterator i = floats.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            ((QcFloat) e.getKey()).setValue(x[((Integer) e.getValue()).intValue()]);
        }
        for (Iterator i = variables.iterator(); i.hasNext();) {
            QcFloat f = (QcFloat) i.next();
            if (!floats.containsKey(f)) f.setValue(f.getDesiredValue());
        }
        return true;
    }

    /** Each variable occurring in a held constraint, mapped to its index in the programme. */
    private Map constrainedFloats() {
        Map floats = new LinkedHashMap();
        for (Iterator i = constraints.iterator(); i.hasNext();) {
            QcLinPoly p = ((QcConstraint) i.next()).getLinPoly();
            for (int j = 0; j < p.size(); j++) {
                if (!floats.containsKey(p.getVariable(j))) {
                    floats.put(p.getVariable(j), Integer.valueOf(floats.size()));
                }
            }
        }
        return floats;
    }

    /** Whether the held constraints can all be satisfied: a linear programme with no objective. */
    private boolean feasible(Map floats) {
        ExpressionsBasedModel model = new ExpressionsBasedModel();
        Variable[] v = new Variable[floats.size()];
        for (int i = 0; i < v.length; i++) v[i] = model.addVariable();
        addRows(model, floats, v);
        return model.minimise().getState().isFeasible();
    }

    /** The optimal values, indexed as in floats, or null if infeasible. */
    private double[] minimise(Map floats) {
        double[] x = new double[floats.size()];
        if (x.length == 0) return x;
        ExpressionsBasedModel model = new ExpressionsBasedModel();
        Variable[] v = new Variable[x.length];
        for (int i = 0; i < v.length; i++) v[i] = model.addVariable();

        Expression objective = model.addExpression("objective").weight(1.0);
        for (Iterator i = floats.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            QcFloat f = (QcFloat) e.getKey();
            Variable var = v[((Integer) e.getValue()).intValue()];
            double w = Math.max(f.getWeight(), MIN_WEIGHT);
            objective.set(var, var, w);
            objective.set(var, -2.0 * w * f.getDesiredValue());
        }

        addRows(model, floats, v);

        Optimisation.Result result = model.minimise();
        if (!result.getState().isFeasible()) return null;
        for (int i = 0; i < x.length; i++) x[i] = result.doubleValue(i);
        return x;
    }

    private void addRows(ExpressionsBasedModel model, Map floats, Variable[] v) {
        for (Iterator i = constraints.iterator(); i.hasNext();) {
            QcConstraint c = (QcConstraint) i.next();
            if (c.getOperation() != QcConstraint.GE) row(model, floats, v, c).upper(c.getRHS());
            if (c.getOperation() != QcConstraint.LE) row(model, floats, v, c).lower(c.getRHS());
        }
    }

    private static Expression row(ExpressionsBasedModel model, Map floats, Variable[] v, QcConstraint c) {
        Expression row = model.addExpression();
        QcLinPoly p = c.getLinPoly();
        for (int j = 0; j < p.size(); j++) {
            row.add(v[((Integer) floats.get(p.getVariable(j))).intValue()], p.getCoefficient(j));
        }
        return row;
    }
}
