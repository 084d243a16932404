/*
 * Wraps one SymbolDefinition as a graph node holding three separate sets of outgoing links to
 * other nodes: reduction, positive existential and negative existential. Callers add links one at
 * a time and read each set back whole. The getters return the live sets, so changes made through
 * them alter the node.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.util.HashSet;
import java.util.Set;

public class DependencyGraphNode
{
   private SymbolDefinition symbol;
   /**
    * Raw HashSets of nodes; this class does not override equals or hashCode, so nodes are compared
    * by identity and adding the same node twice keeps one entry.
    */
   private Set reductionLinks, positiveExistentialLinks, negativeExistentialLinks;



   public DependencyGraphNode(SymbolDefinition symbol)
   {
      this.symbol = symbol;
      reductionLinks = new HashSet();
      positiveExistentialLinks = new HashSet();
      negativeExistentialLinks = new HashSet();
   }



   public String getSymbolType()
   {
      return symbol.getName();
   }



   public SymbolDefinition getSymbolDefinition()
   {
      return symbol;
   }



   public void addReductionDependency(DependencyGraphNode node)
   {
      reductionLinks.add(node);
   }



   public void addPositiveExistentialDependency(DependencyGraphNode node)
   {
      positiveExistentialLinks.add(node);
   }



   public void addNegativeExistentialDependency(DependencyGraphNode node)
   {
      negativeExistentialLinks.add(node);
   }



   public Set getReductionDependencies()
   {
      return reductionLinks;
   }



   public Set getPositiveExistentialDependencies()
   {
      return positiveExistentialLinks;
   }



   public Set getNegativeExistentialDependencies()
   {
      return negativeExistentialLinks;
   }

}
