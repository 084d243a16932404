/*
 * Stand-in for the external qoca library, which no registry serves: own code written from its
 * callers, with only the members they call. A linear constraint "poly op rhs".
 */
package qoca;

public class QcConstraint {
    public static final int EQ = 0;
    public static final int LE = 1;
    public static final int GE = 2;

    private QcLinPoly linPoly;
    private int operation;
    private double rhs;

    /**
     * The name is kept by no one: every generated constraint is called "c".
     */
    public QcConstraint(String name, QcLinPoly linPoly, int operation, double rhs) {
        if (operation != EQ && operation != LE && operation != GE) {
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
        this.linPoly = linPoly;
        this.operation = operation;
        this.rhs = rhs;
    }

    public QcLinPoly getLinPoly() {
        return linPoly;
    }

    public int getOperation() {
        return operation;
    }

    public double getRHS() {
        return rhs;
    }
}
