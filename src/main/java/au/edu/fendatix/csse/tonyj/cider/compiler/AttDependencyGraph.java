package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/*
 * Represents the dependency graph for the attribute declarations in a cider 
 * compiler input file. Determines which attribute values have to be assigned
 * by the user and detects potentially dangerous strengthening loops.
 */
public class AttDependencyGraph
    {
    /**
     * Holds one node per attribute of each non-abstract symbol definition. Abstract definitions
     * get no nodes, so references to them are expanded to their concrete extensions by getNodes.
     */
    private List nodes;
    private List symbolDefinitionList;

    public AttDependencyGraph(List symbolDefinitionList)
        {
        this.symbolDefinitionList = symbolDefinitionList;
        nodes = new LinkedList();
        for (Iterator it = symbolDefinitionList.iterator();it.hasNext();)
            {
            SymbolDefinition sd = (SymbolDefinition) it.next();
            if (!sd.isAbstract())
                for (Iterator ait = sd.getAllAttributes().iterator();ait.hasNext();)
                    nodes.add(new AttDependencyGraphNode(sd,(Attribute) ait.next())); 
            }
        }

    // Finds the node with the given name
    private AttDependencyGraphNode getNode(String name)
        {
        // A linear scan by exact "symbol.attribute" name. It returns null if no node has that
        // name.
        for (Iterator it = nodes.iterator();it.hasNext();)
            {
            AttDependencyGraphNode node = (AttDependencyGraphNode) it.next();
            if (node.getName().equals(name))
                return node;
            }
        return null;
        }

    // This method will build a Set of attribute nodes that corresponds to this AttributeReference
    private Set getNodes(String att)
        {
        // Break the reference into symbol and attribute stems
        Set abstractSymbols = new HashSet();
        // The reference is split at the first dot. "Box.width" gives symStem "Box" and attStem
        // "width". "a.b.c" gives "a" and "b.c".
        int pos = att.indexOf('.');
        if (pos == -1) {
            Error.die(this,
                "Invalid attribute reference format: dot missing in: " + att);
        	}
        String symStem = att.substring(0,pos);
        String attStem = att.substring(pos+1);
        // Find the symbol definition
        SymbolDefinition symDef = null;
        // The first definition whose name matches is used.
        for (Iterator it = symbolDefinitionList.iterator();it.hasNext();)
            {
            SymbolDefinition sd = (SymbolDefinition) it.next();
            if (sd.getName().equals(symStem))
                {
                symDef = sd;
                break;
                }
            }
        if (symDef == null) {
            Error.die(this,"Could not find symbol definition: " + symStem);
	        }
        // Replace symDef by a list of non-abstract inheriting symbol definitions
        Set inhList = new HashSet();
        inhList.add(symDef);          // Start with base symDef
        // Each pass replaces every abstract definition in the set with the definitions that
        // directly extend it, until no abstract ones remain. With abstract A extended by abstract
        // B and concrete C, and B extended by D, the passes give {B,C}, then {C,D}, then nothing
        // to replace.
        do {
            Iterator it;
            abstractSymbols.clear(); // The abstract symbols currently in the inheritance list
            for (it = inhList.iterator();it.hasNext();) {
                SymbolDefinition sd = (SymbolDefinition) it.next();
                if (sd.isAbstract())
                    abstractSymbols.add(sd);
                }
            for (it = abstractSymbols.iterator();it.hasNext();) {
                SymbolDefinition sd1 = (SymbolDefinition) it.next();
                // Add the symbol definitions that directly extend this abstract one
                for (Iterator it2 = symbolDefinitionList.iterator();it2.hasNext();) {
                    SymbolDefinition sd2 = (SymbolDefinition) it2.next();
                    if (sd2.getExtendsName().equals(sd1.getName()))
                        inhList.add(sd2);
                    }
                }
            // Removal happens after the extensions are added, so an abstract extension added in
            // this pass is expanded in the next one.
            inhList.removeAll(abstractSymbols); // Abstract definitions are replaced by their direct extensions
        } while (!abstractSymbols.isEmpty()); // As long as we have abstract symbols
        // Now look up the attribute node of each symbol definition in the inheritance list
        Set res = new HashSet();
        for (Iterator it = inhList.iterator();it.hasNext();) {
            SymbolDefinition sd = (SymbolDefinition) it.next();
            // This builds the same "symbol.attribute" form that AttDependencyGraphNode uses for
            // its name.
            res.add(this.getNode(sd.getName() + "." + attStem));
			}
        return res;
        }
    
    // This method will link two attribute nodes in a dependency relationship
    public void addDependency(String sink, String source, int direction)
        {
        // Get the node sets for the sink and source strings
        // One or both of these may of course be single nodes
        Set setSink = getNodes(sink);    // the nodes (attributes) that depend on something
		// Now add the relationships between the nodes
        Iterator sinkIter = setSink.iterator();
        while (sinkIter.hasNext())
            {
            AttDependencyGraphNode sinkNode = (AttDependencyGraphNode) sinkIter.next();
            // The source set is rebuilt for each sink node.
            Iterator sourceIter = getNodes(source).iterator(); // the nodes the sink depends on
            while (sourceIter.hasNext())
                {
                AttDependencyGraphNode sourceNode = (AttDependencyGraphNode) sourceIter.next();
                sinkNode.isSetBy(sourceNode,direction);
                }
            }
        }

    // This method will look for dangerous strengthening loops
    public void checkDependencies()
        {
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            AttDependencyGraphNode node = (AttDependencyGraphNode) it.next();
            Set setters = node.getSetBy();
            Iterator setIter = setters.iterator();
            while (setIter.hasNext()) { // check whether each setter of a node depends on the node itself
                AttDependencyGraphNode setter  = (AttDependencyGraphNode) setIter.next();
                
                if (isDependent(setter,node))
					Error.warn(this,
                        "Potentially dangerous dependency loop between attributes \"" +
                        node.getName() + "\" and \"" + setter.getName() + "\"");
				}
			}
        }
    // Returns true if node can be reached from setter through the setBy relationships
    private boolean isDependent(AttDependencyGraphNode setter, AttDependencyGraphNode node)   {    	
        Set dS = new HashSet();
        Set temp = new HashSet();
        dS.add(setter);
        int s1, s2 = 0;
        do {
            s1 = dS.size();
            temp.clear();
            for (Iterator it = dS.iterator(); it.hasNext();) { // collect the next level of setters
                AttDependencyGraphNode current = (AttDependencyGraphNode) it.next();
                temp.addAll(current.getSetBy());
            	}
           dS.addAll(temp);
           // The check comes after the merge, so a node that is its own setter is reported on the
           // first pass.
           if (dS.contains(node))
				return true;
           s2 = dS.size();
 			} while ( s1 < s2 ); // Repeat while new nodes were added
        return false;
		}
    
    // This method will print out the dependency graph
    public void printGraph(PrintStream str)
        {
        str.println("*** Attribute Dependency Graph ***");
        str.println("");
        for (Iterator it = nodes.iterator();it.hasNext();)
            {
            AttDependencyGraphNode node = (AttDependencyGraphNode) it.next();
            str.println(node.getName() + ":");
            str.print("\tDependencies:");
            // List the attributes that it depends on...
            Set setters = node.getSetBy();
            for (Iterator setIter = setters.iterator();setIter.hasNext();)
                {
                AttDependencyGraphNode setter  = (AttDependencyGraphNode) setIter.next();
                // Each setter is listed by its symbol definition name only.
                str.print("  " + setter.getSymbolDefinition().getName());
                }
            str.print("\n\n");
            }
        }
        
    // Returns true if the attribute reference points to a terminal
    // node
    public boolean isTerminal(String att)
        {
        // Terminal only if none of the matching nodes is set from anywhere
        Iterator matchingNodes = getNodes(att).iterator();
        while (matchingNodes.hasNext())
            {
            AttDependencyGraphNode node = (AttDependencyGraphNode) matchingNodes.next();
            if (node.getSetFrom() != AttDependencyGraphNode.NOWHERE)
                return false;
            }
        return true;
        }
        
    }
