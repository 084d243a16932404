package au.edu.fendatix.csse.tonyj.cider.constraints;

/**
 * ConstraintVariable is the public-view interface of the variable class.
 *
 */

public interface ConstraintVariable {

    /**
     * The value asked for; getSolvedValue returns what the solver produced.
     */
    void setDesiredValue(double value);

    double getDesiredValue();

    double getSolvedValue();

    /**
     * The edit weight is used while the variable is an edit variable, and the stay weight is used
     * otherwise.
     */
    void setEditWeight(double weight);

    double getEditWeight();

    void setStayWeight(double weight);

    double getStayWeight();
}
