package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/*
 * Represents the dependency graph for the symbols in a cider 
 * compiler input file. 
 */
public class DependencyGraph
    {
    private List symbolDefinitionList;
    /**
     * One node per non-abstract symbol definition.
     */
    private List nodes;

    public DependencyGraph(List symbolDefinitionList)
        {
        this.symbolDefinitionList = symbolDefinitionList;
        nodes = new LinkedList();
        for (Iterator it = symbolDefinitionList.iterator();it.hasNext();) {
            SymbolDefinition symbolDefinition = (SymbolDefinition) it.next();
            if (!symbolDefinition.isAbstract())
                nodes.add(new DependencyGraphNode(symbolDefinition));
			}
        }
    
    // Finds the node for the given symbol definition
    private DependencyGraphNode getNode(SymbolDefinition symbol)
        {
        for (Iterator it = nodes.iterator();it.hasNext();)
            {
            DependencyGraphNode node = (DependencyGraphNode) it.next();
            // Matches with SymbolDefinition.equals. It returns null for abstract or unlisted
            // definitions, since they have no node.
            if (node.getSymbolDefinition().equals(symbol))
                return node;
            }
        return null;
        }

    // This method will build a Set of symbol nodes that corresponds to this symbol definition
    private Set getNodes(SymbolDefinition symDef)
        {
        // Replace symDef by a list of non-abstract inheriting symbol definitions
        Set abstractSymbols = new HashSet();
        Set symDefList = new HashSet(); 
        symDefList.add(symDef);          
        do {
            Iterator it;
            abstractSymbols.clear(); 
            for (it = symDefList.iterator();it.hasNext();) {  //put the current abstract symdefs into abstractSymbols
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
                        symDefList.add(sd2);
                    }
                }
            symDefList.removeAll(abstractSymbols); //remove out the abstract symbolDefinitions
        } while (!abstractSymbols.isEmpty()); // As long as we have abstract symbols
        // Now iterate over all nodes looking for symbol definitions in the inheritance list
        Set res = new HashSet();
        // The result is collected by scanning existing nodes, so definitions without a node are
        // dropped rather than added as null.
        for (Iterator it = nodes.iterator();it.hasNext();) {
            DependencyGraphNode node = (DependencyGraphNode) it.next();
            if (symDefList.contains(node.getSymbolDefinition()))
                res.add(node);
        	}
        return res;
        }
    
    // This method will link two symbol nodes in a dependency relationship
    public void addReductionDependency(SymbolDefinition sink, SymbolDefinition source)
        {
        // Get the node set for the sink
        Set setSink = getNodes(sink);
        // Now add the relationships between the nodes
        Iterator sinkIter = setSink.iterator();
        while (sinkIter.hasNext()) {
            DependencyGraphNode sinkNode = (DependencyGraphNode) sinkIter.next();
            sinkNode.addReductionDependency(this.getNode(source));
            }
        }
        
    // This method will link two symbol nodes in a dependency relationship
    public void addPositiveExistentialDependency(SymbolDefinition sink, SymbolDefinition source)
        {
        // Get the node set for the sink
        Set setSink = getNodes(sink);
        // Now add the relationships between the nodes
        Iterator sinkIter = setSink.iterator();
        while (sinkIter.hasNext()) {
            DependencyGraphNode sinkNode = (DependencyGraphNode) sinkIter.next();
            sinkNode.addPositiveExistentialDependency(this.getNode(source));
        	}
        }
        
    // This method will link two symbol nodes in a dependency relationship
    public void addNegativeExistentialDependency(SymbolDefinition sink, SymbolDefinition source){
        // Get the node set for the sink
        Set setSink = getNodes(sink);
        // Now add the relationships between the nodes
        Iterator sinkIter = setSink.iterator();
        while (sinkIter.hasNext()){
            DependencyGraphNode sinkNode = (DependencyGraphNode) sinkIter.next();
            sinkNode.addNegativeExistentialDependency(this.getNode(source));
        	}
        }
        
    // This method will look for dangerous loops in the negative statements
    public void checkDependencies()
        {
        for (Iterator it = nodes.iterator();it.hasNext();) {
            DependencyGraphNode node = (DependencyGraphNode) it.next();
            Set negatives = node.getNegativeExistentialDependencies();
            Iterator negIter = negatives.iterator();
            while (negIter.hasNext()) { //for each negative dependency, check for a positive path back to the node
                DependencyGraphNode negative = (DependencyGraphNode) negIter.next();
                if (isPositivelyDependent(negative,node))
					Error.die(this,
                        "Illegal negative dependency between symbol types \"" +
                        node.getSymbolType() + "\" and \"" + negative.getSymbolType() + "\"");
				}
			}
        }
    
    // Returns true if a dependency from a to b can be established
    // That is, can you reach b from a ?
    private boolean isPositivelyDependent(DependencyGraphNode a, DependencyGraphNode b)
        {
        Set dS = new HashSet();
        Set temp = new HashSet();
        dS.add(a);
        int s1 = 0, s2;
        do {
            s1 = dS.size();
            temp.clear();
            for (Iterator it = dS.iterator(); it.hasNext();) {
                DependencyGraphNode node = (DependencyGraphNode) it.next();
                temp.addAll(node.getReductionDependencies());
                temp.addAll(node.getPositiveExistentialDependencies());
            	}
            dS.addAll(temp);
            // Because a is already in dS, a == b returns true on the first pass.
            if (dS.contains(b))
				return true;
            s2 = dS.size();
 			} while ( s1 < s2 ); // Repeat while new nodes were added
        return false;
		}

    // Tests to see if rst1 "can create" rst2 (i.e. if reduction rules exist to allow this)
    public boolean hasCreationRelationship(SymbolDefinition rst1, SymbolDefinition rst2) {
        Set nodes1 = getNodes(rst1); 
        Set nodes2 = getNodes(rst2); 
        for (Iterator it = nodes1.iterator();it.hasNext();) {
            DependencyGraphNode node1 = (DependencyGraphNode) it.next();
            for (Iterator it2 = nodes2.iterator();it2.hasNext();) {
                DependencyGraphNode node2 = (DependencyGraphNode) it2.next();
                if (hasCreationRelationship(node1,node2))
					return true;
				}
			}
        return false;
		}
    
    // Returns true if a can be reached from b through reduction dependencies
    private boolean hasCreationRelationship(DependencyGraphNode a, DependencyGraphNode b)
        {
        Set dS = new HashSet();
        Set temp = new HashSet();
        // The search starts from b's dependencies, not from b itself. So a == b is true only
        // through a real reduction cycle, and a b without reduction links gives false at once.
        dS.addAll(b.getReductionDependencies());
        int s1 = 0, s2 = 0;
        do {
            s1 = dS.size();
            temp.clear();
            for (Iterator it = dS.iterator(); it.hasNext();) {
                DependencyGraphNode node = (DependencyGraphNode) it.next();
                temp.addAll(node.getReductionDependencies());
            	}
            dS.addAll(temp);
            if (dS.contains(a))
				return true;
            s2 = dS.size();
 			} while ( s1 < s2 ); // Repeat while new nodes were added
        return false;
		}

    
    // This method will print out the dependency graph
    public void printGraph(PrintStream str)
        {
        str.println("*** Dependency Graph ***");
        str.println("");
        // Prints each concrete node with its three dependency kinds, listed by symbol name.
        for (Iterator it = nodes.iterator();it.hasNext();) {
            DependencyGraphNode node = (DependencyGraphNode) it.next();
            str.println(node.getSymbolDefinition().getName() + ":");
            str.print("\tReduction Dependencies:");
            // List the reduction symbols that it depends on...
            for (Iterator depIter = node.getReductionDependencies().iterator();depIter.hasNext();) {
                DependencyGraphNode dep  = (DependencyGraphNode) depIter.next();
                str.print("  " + dep.getSymbolDefinition().getName());
                }
            // List the positive symbols that it depends on...
            str.print("\n\tPositive Dependencies:");
            for (Iterator depIter = node.getPositiveExistentialDependencies().iterator();depIter.hasNext();) {
                DependencyGraphNode dep  = (DependencyGraphNode) depIter.next();
                str.print("  " + dep.getSymbolDefinition().getName());
                }
            // List the negative symbols that it depends on...
            str.print("\n\tNegative Dependencies:");
            for (Iterator depIter = node.getNegativeExistentialDependencies().iterator();depIter.hasNext();) {
                DependencyGraphNode dep  = (DependencyGraphNode) depIter.next();
                str.print("  " + dep.getSymbolDefinition().getName());
                }
            str.print("\n\n");
            }
        }
        
    }
