package au.edu.fendatix.csse.tonyj.cider.compiler;

/*
 * Attribute definition for the Cider compiler
 */
public class Attribute
    {
    private String name;
    private String datatype;
    private double stayWeight;
    private double editWeight;
    private boolean constraintVariable;

    /**
     * Weights are parsed only when the type is exactly "ConstraintVariable". Otherwise ew and sw
     * are ignored and both weights stay 0.0. t must not be null. lineNumber is only passed on to
     * Error.die.
     */
    public Attribute(String n, String t, String ew, String sw, String lineNumber)
        {
        name = n;
        datatype = t;
        constraintVariable = datatype.equals("ConstraintVariable");
        if (constraintVariable)
            {
            try { editWeight = Double.parseDouble(ew); stayWeight = Double.parseDouble(sw); }
            catch (NumberFormatException e) {Error.die(this,lineNumber,"Invalid weight specified for attribute " + name);}
            }
        }
    
    public String getName()
        {
        return name;
        }
    public String getDataType()
        {
        return datatype;
        }
    public double getEditWeight()
        {
        return editWeight;
        }
    public double getStayWeight()
        {
        return stayWeight;
        }
    public boolean isConstraintVariable()
        {
        return constraintVariable;
        }
    }
