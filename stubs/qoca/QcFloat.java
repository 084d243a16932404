/*
 * Stand-in for the external qoca library, which no registry serves: own code written from its
 * callers, with only the members they call. A solver variable with a desired value, a weight
 * and the value the last solve gave it.
 */
package qoca;

public class QcFloat {
    private double value;
    private double desiredValue;
    private double weight = 1.0;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getDesiredValue() {
        return desiredValue;
    }

    public void setDesiredValue(double desiredValue) {
        this.desiredValue = desiredValue;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
