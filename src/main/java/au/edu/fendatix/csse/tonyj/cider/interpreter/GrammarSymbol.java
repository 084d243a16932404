package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
* The base class for all symbols in the Cider language.  Symbols make up the input and
* output of Transformation rules.
* <p>
* GrammarSymbol's have been constructed in such a way to
* completely conceal the fact that the Interpreter and Solver
* classes are separate classes.
* <p>
* Technical notes: For terminal symbols, the methods are all noncon, and symbols
* remain with their default constraint (and later, attribute) values.
 *
 *
 */

public abstract class GrammarSymbol {
    /**
     * Unique per symbol and fixed at construction.
     */
    private int id_number;
    private boolean terminal; // Is this a terminal symbol
    /**
     * Null while unregistered; getChildren, getSiblings and getParents then return null, not an
     * empty set.
     */
    private SymbolNode node;  // For ease of access the symbol stores its own symbol node

    /**
     * Shared by all subclasses and starts at 1, so the first symbol created gets id 1.
     */
    private static int ids = 1; // The id number counter (increments with each new symbol)

    // General Constructor. This package-visible constructor is called from any child class which
    // needs to be of type GrammarSymbol,
    // as top level derived classes are not hierarchical (eg Block : GS, Shape : GS, etc)
    GrammarSymbol(boolean isTerminal) {
        terminal = isTerminal;
        node = null;
        synchronized(GrammarSymbol.class) {
            // Takes the current counter value and then advances it, so ids follow creation order.
            id_number = ids;
            ids++;
        }
    }

    /**
    * Returns true if the symbol is registered with a symbol node
    */
    public boolean isRegistered() {
        if (node == null) return false;
        return true;
    }

    /**
    * If this method returns true, it means that this symbol is a terminal
    * and there will be no transformation rules where it will be an input.
    * <p>
    * Technical: This is the likely only reason we need to extend symbols from
    * the GrammarSymbol class.  Consider the visibility.
    */
    public boolean isTerminal() {
        return terminal;
    }

    /**
    * Returns the children (not siblings) of the grammar symbol
    */
    public Set getChildren() {
        // Null means unregistered. An empty set means the symbol was not produced by any rule.
        if (node == null) return null;
        Set result = new HashSet();
        // Children are the input symbols of the rule that produced this symbol.
        if (node.producedBy() != null) {
            Set inputSymbolNodes = node.producedBy().getInputSymbolNodes();
            for (Iterator i = inputSymbolNodes.iterator();i.hasNext();) {
                result.add(((SymbolNode)i.next()).getSymbol());
            }
        }
        return result;
    }

    /**
    * Returns the siblings (not children) of the grammar symbol
    */
    public Set getSiblings() {
        if (node == null) return null;
        Set result = new HashSet();
        if (node.producedBy() != null) {
            for (Iterator i = node.producedBy().getOutputSymbolNodes().iterator();i.hasNext();) {
                SymbolNode sibling = (SymbolNode) i.next();
                // Compares by identity, so only this symbol's own node is left out.
                if (sibling != node) {
                    result.add(sibling.getSymbol());
                }
            }
        }
        return result;
    }

    /**
    * Returns the parents (not children, not siblings) of the grammar symbol
    */
    public Set getParents() {
        if (node == null) return null;
        Set result = new HashSet();
        // Parents are the output symbols of the rule that uses this symbol as input.
        if (node.usedBy() != null) {
            Set outputSymbolNodes = node.usedBy().getOutputSymbolNodes();
            for (Iterator i = outputSymbolNodes.iterator();i.hasNext();) {
                result.add(((SymbolNode)i.next()).getSymbol());
            }
        }
        return result;
    }



    /**
    * Returns the symbol node of the symbol.  This method is package visible to
    * allow the symbol node to manipulate the symbol, however not viewable
    * outside of the package (due to encapsulation).
    */
    SymbolNode getSymbolNode() {
        return node;
    }

    /**
    * Registers a symbol node to the grammar symbol.  If the symbol is
    * already registered with a symbol node, then it will return false.
    * If the symbol is not attached to a symbol node, a reference to the
    * symbol node is placed in the symbol and its state registered as true.
    *
    * <p>
    * Technical: In implementation of Cider, the Symbols are always
    * registered.  Registration is only possible by the methods within
    * the symbol node.
    *
    * @param symbolNode the symbol node where the symbol will exist
    */
    boolean registerSymbol(SymbolNode symbolNode) {
        // The first registration wins; to move to another node, call deregisterSymbol first.
        if (node != null) return false;
        node = symbolNode;
        return true;
    }

    /**
    * Deregisters the symbol from the symbol node.
    * If the symbol is not attached to a symbol node, then
    * the method will return false.
    *
    * <p>
    * Technical: In implementation of Cider, the Symbols are always
    * registered.  Registration is only possible by the methods within
    * the List class.
    */
    boolean deregisterSymbol() {
        // Returns false if the symbol is already unregistered; otherwise it clears the link.
        if (node == null) return false;
        node = null;
        return true;
    }

    /**
    * Returns the unique identifier of the symbol
    */
    public int getIDNumber() {
        return id_number;
    }

/****************************************************************************
* all derived symbol classes must implement the following method            *
* The prototype may change                                                   *
****************************************************************************/
    /**
    * toString method to display a representation of the Grammar Symbol
    */
    public abstract String toString();

    /**
     * The symbol type name; ExampleSymbol returns its own class name here.
     */
    public abstract String getName();

/****************************************************************************
* These method are required by Grammar Symbol                                *
* The prototype may change                                                   *
****************************************************************************/
    /*
    * These methods retrieve the attribute information from the subclasses,
    * which have full knowledge of all attribute identifiers and names.
    * This set of methods is protected / package visible as these methods
    * are only to be accessed from the List and TransformationRule classes.
    */
    abstract int getAttributeIdentifier(ConstraintVariable variable);

    /**
     * The reverse of getAttributeIdentifier: it maps an identifier back to an attribute name.
     */
    abstract String getAttributeName(int identifier);

    /*
    * This method returns a set of constraint variables that correspond to the attributes
    * of the grammar symbol.
    *
    * <p>
    * Technical: For terminal symbols, if constraint variables are returned (the default), then
    * that symbol cannot be the ROOT for any constraint graphs.
    *
    * @return Set containing the constraint variables
    *
    */
    abstract Set getConstraintVariables();

    /*
    * After evaluating constraints involving the attribute values of the symbol, you may
    * need to restore (remember) values of certain attributes in order to satisfy new
    * constraints.  (ie, I can't set my y value until I know how tall I am)
    *
    * @param identifier the identifier of the attribute (value returned from getAttributeIdentifier)
    * @param value the stored value of the attribute
    *
    */
    abstract void restoreAttributeValue(int identifier, Object value);

/****************************************************************************
*                         End of GrammarSymbol                              *
****************************************************************************/
}
