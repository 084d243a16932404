package au.edu.fendatix.csse.tonyj.cider.qoca;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;
import qoca.QcFloat;

/**
 * A constraint variable backed by one QcFloat for its whole life.
 * Until a solver first solves it (and again once no solver holds it) its solved value follows
 * its desired value. Equality is identity.
 */
public class QocaConstraintVariable implements ConstraintVariable {
    private QcFloat qcFloat = new QcFloat();
    private double editWeight = 1.0;
    private double stayWeight = 1.0;
    private boolean editing;
    /** True while a solver holds this variable and has solved it. */
    private boolean solved;

    public QocaConstraintVariable() {
        qcFloat.setWeight(stayWeight);
    }

    public QcFloat getQcFloat() {
        return qcFloat;
    }

    public void setDesiredValue(double value) {
        qcFloat.setDesiredValue(value);
        if (!solved) qcFloat.setValue(value);
    }

    public double getDesiredValue() {
        return qcFloat.getDesiredValue();
    }

    public double getSolvedValue() {
        return qcFloat.getValue();
    }

    public void setEditWeight(double weight) {
        editWeight = weight;
        updateWeight();
    }

    public double getEditWeight() {
        return editWeight;
    }

    public void setStayWeight(double weight) {
        stayWeight = weight;
        updateWeight();
    }

    public double getStayWeight() {
        return stayWeight;
    }

    /** The edit weight applies while editing, the stay weight otherwise. */
    void setEditing(boolean editing) {
        this.editing = editing;
        updateWeight();
    }

    /** After a solve the variable stays where it was put: desired follows solved. */
    void acceptSolution() {
        solved = true;
        qcFloat.setDesiredValue(qcFloat.getValue());
    }

    /** No solver holds the variable any more. */
    void release() {
        solved = false;
        setEditing(false);
    }

    private void updateWeight() {
        qcFloat.setWeight(editing ? editWeight : stayWeight);
    }
}
