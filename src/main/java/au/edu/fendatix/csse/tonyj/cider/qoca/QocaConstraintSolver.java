package au.edu.fendatix.csse.tonyj.cider.qoca;

import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import qoca.QcSolver;

/**
 * Solves hard linear constraints by weighted least squares: each variable stays as close to its
 * desired value as its weight asks, the edit weight while it is being edited and the stay weight
 * otherwise. After a solve every desired value follows the solved value.
 * Variables used by held constraints are solved even if never added.
 */
public class QocaConstraintSolver extends ConstraintSolver {
    private QcSolver qcSolver = new QcSolver();
    private Set variables = new LinkedHashSet();
    private Set constraints = new LinkedHashSet();
    private Set editVariables = new LinkedHashSet();

    public QocaConstraintSolver() {
    }

    public void addVariable(ConstraintVariable variable) {
        if (variables.add(variable)) qcSolver.addVar(((QocaConstraintVariable) variable).getQcFloat());
    }

    public boolean removeVariable(ConstraintVariable variable) {
        if (!variables.remove(variable)) return false;
        qcSolver.removeVar(((QocaConstraintVariable) variable).getQcFloat());
        if (editVariables.remove(variable)) ((QocaConstraintVariable) variable).setEditing(false);
        releaseIfFree(variable);
        return true;
    }

    /**
     * Returns false, keeping nothing, if the constraint is already held or cannot be satisfied
     * together with those held. Values change only at the next solve.
     */
    public boolean addConstraint(Constraint constraint) {
        if (constraints.contains(constraint)) return false;
        if (!qcSolver.addConstraint(((QocaConstraint) constraint).getQcConstraint())) return false;
        constraints.add(constraint);
        return true;
    }

    public boolean removeConstraint(Constraint constraint) {
        if (!constraints.remove(constraint)) return false;
        qcSolver.removeConstraint(((QocaConstraint) constraint).getQcConstraint());
        for (Iterator i = constraint.getConstraintVariables().iterator(); i.hasNext();) {
            releaseIfFree((ConstraintVariable) i.next());
        }
        return true;
    }

    /**
     * The variable uses its edit weight until the next resolve().
     */
    public void addEditVariable(ConstraintVariable variable) {
        editVariables.add(variable);
        ((QocaConstraintVariable) variable).setEditing(true);
    }

    public Set getConstraints() {
        return Collections.unmodifiableSet(new LinkedHashSet(constraints));
    }

    public Set getConstraintVariables() {
        return Collections.unmodifiableSet(new LinkedHashSet(variables));
    }

    /**
     * Solves, keeping any edits, then fires one event for each variable whose value changed.
     */
    public void solve() {
        fireEvents(solveValues());
    }

    /**
     * Solves, ends the edits, then fires the events.
     */
    public void resolve() {
        List changes = solveValues();
        for (Iterator i = editVariables.iterator(); i.hasNext();) {
            ((QocaConstraintVariable) i.next()).setEditing(false);
        }
        editVariables.clear();
        fireEvents(changes);
    }

    /**
     * Writes the new values of all held variables and returns each changed variable followed
     * by its old value.
     */
    private List solveValues() {
        List held = new ArrayList(heldVariables());
        double[] old = new double[held.size()];
        for (int i = 0; i < old.length; i++) old[i] = ((ConstraintVariable) held.get(i)).getSolvedValue();
        List changes = new ArrayList();
        if (!qcSolver.solve()) return changes;
        for (int i = 0; i < old.length; i++) {
            QocaConstraintVariable v = (QocaConstraintVariable) held.get(i);
            v.acceptSolution();
            if (Math.abs(v.getSolvedValue() - old[i]) > 1e-9 * (1.0 + Math.abs(old[i]))) {
                changes.add(v);
                changes.add(Double.valueOf(old[i]));
            }
        }
        return changes;
    }

    private void fireEvents(List changes) {
        for (Iterator i = changes.iterator(); i.hasNext();) {
            launchVariableModifiedEvent((ConstraintVariable) i.next(), (Double) i.next());
        }
    }

    /** Added variables and those used by held constraints. */
    private Set heldVariables() {
        Set held = new LinkedHashSet(variables);
        for (Iterator i = constraints.iterator(); i.hasNext();) {
            held.addAll(((Constraint) i.next()).getConstraintVariables());
        }
        return held;
    }

    private void releaseIfFree(ConstraintVariable variable) {
        if (variables.contains(variable)) return;
        for (Iterator i = constraints.iterator(); i.hasNext();) {
            if (((Constraint) i.next()).getConstraintVariables().contains(variable)) return;
        }
        editVariables.remove(variable);
        ((QocaConstraintVariable) variable).release();
    }
}
