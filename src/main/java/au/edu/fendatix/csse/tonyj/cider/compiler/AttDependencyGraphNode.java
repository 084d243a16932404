package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.util.HashSet;
import java.util.Set;

/*
 * A node in the attribute dependency graph of a cider 
 * compiler input file. 
 */
public class AttDependencyGraphNode 
    {
    private String name;
    private SymbolDefinition symbol;
    private Attribute attribute;
    /**
     * Starts at NOWHERE and is fixed by the first isSetBy call with another direction.
     */
    private int setFrom;
    private Set setBy;
    
    // Constants used to indicate how an attribute is set
    public static final int NOWHERE = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;

    /**
     * Provides a node in the attribute dependency graph. 
     */
    public AttDependencyGraphNode(SymbolDefinition sym, Attribute att)
        {
        symbol = sym;
        attribute = att;
        name = symbol.getName() + "." + attribute.getName();
        setFrom = NOWHERE;
        setBy = new HashSet();
        }
    // Returns the "symbol.attribute" name of this node
    public String getName()
        {
        return name;
        }
    // Returns a reference to the symbol definition for this node
    public SymbolDefinition getSymbolDefinition()
        {
        return symbol;
        }
    // Returns a reference to the attribute definition for this node
    public Attribute getAttribute()
        {
        return attribute;
        }
    // Returns where this attribute is set from (NOWHERE, ABOVE or BELOW)
    public int getSetFrom()
        {
        return setFrom;
        }
    // Registers another node as contributing to the value of this one
    // (by equating attributes in rules)
    public void isSetBy(AttDependencyGraphNode node, int from)
        {
        // Check for an invalid attempt to set a symbol in incompatible
        // places.
        if (setFrom == NOWHERE || setFrom == from) { // this node must always be set from the same direction
            // setBy is a set, so the same setter is recorded once however often it is added.
            setBy.add(node);
            setFrom = from;
        	}
        else {
            Error.die(this,
                "Attribute \"" + name + "\" cannot be set as both an " +
                "input and an output symbol");
			}
        }
    // Returns the set of other nodes that contribute to the value of this one
    public Set getSetBy()
        {
        // Returns the live set, not a copy. Changes made by callers change the graph.
        return setBy;
        }

    }
