package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.util.HashSet;
import java.util.Set;

/**
 * ExampleSymbol is an example of a grammar symbol which can be
 * used in the Cider grammar.
 * <p>
 * As a terminal symbol, the symbol has only simple, private attributes and no
 * constraints.  Therefore, each of these attributes is visible to set/get methods.
 *
 * <p>
 * Technical: In this class, there is no need for the constraint attributes,
 * calculated, getAttributeName or getAttributeIdentifier methods.
 *
 */

public class ExampleSymbol extends GrammarSymbol
{

//==============================================================================
// The attributes
//------------------------------------------------------------------------------
    private int _attribute1;
    /**
     * Plain fields that are not tied to any ConstraintVariable, so solving never changes them.
     */
    private double _attribute2;
    private String _attribute3;

/*****************************************************************************
* Constructor and attribute initialization                                   *
*****************************************************************************/
    /**
    * Initializes the attributes of the ExampleSymbol
    */
    public ExampleSymbol(int attribute1, double attribute2, String attribute3) {
        // Terminal, so no transformation rule takes this symbol as input.
        super(true); // this sets the terminal state of the GrammarSymbol to true!
        _attribute1 = attribute1;
        _attribute2 = attribute2;
        _attribute3 = attribute3;
    }

/*****************************************************************************
* Get attribute methods                                                      *
*****************************************************************************/
    public int get_attribute1() { return _attribute1; }
    public double get_attribute2() { return _attribute2; }
    public String get_attribute3() { return _attribute3; }

/*****************************************************************************
* Set attribute methods                                                      *
*****************************************************************************/
    public void set_attribute1(int attribute1) { _attribute1 = attribute1; }
    public void set_attribute2(double attribute2) { _attribute2 = attribute2; }
    public void set_attribute3(String attribute3) { _attribute3 = attribute3; }

/*****************************************************************************
* All Grammar Symbols need two (2) methods                                   *
*****************************************************************************/
    /**
    * getName returns the grammar symbol type as defined in the grammar file
    */
    public String getName() {
        // Must match the symbol type name in the grammar file.
        return "ExampleSymbol";
    }

    /**
    * toString is needed for debugging purposes
    */
    public String toString() {
        // Includes the unique id, so symbols with equal attributes can be told apart.
        return "Symbol "+getIDNumber()+": ExampleSymbol [attribute1 = \""+ get_attribute1()+"\", "+
                                                        "attribute2 = \""+ get_attribute2()+"\", "+
                                                        "attribute3 = \""+ get_attribute3()+"\"]";
    }

/**************************************************************************************
*  Methods needed for GrammarSymbol
*  Unused
*/
    int getAttributeIdentifier(ConstraintVariable variable) {
        // This symbol has no constraint variables, so any variable gives 0.
        return 0;
    }

    String getAttributeName(int identifier) {
        return "";
    }

    Set getConstraintVariables() {
        // A new empty set on each call; this symbol exposes no constraint variables.
        return new HashSet();
    }

    /**
     * There are no constrained attributes to restore, so this does nothing.
     */
    void restoreAttributeValue(int identifier, Object value) {
    }

}
