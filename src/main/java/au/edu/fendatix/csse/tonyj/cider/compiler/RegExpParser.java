/*
 * Parses a space-separated regular expression over rule names into a tree of Node objects typed
 * LITERAL, STAR, OR or CONCATENATION, held in root. The constructor tokenises once and then runs
 * rewriting passes in a fixed order, each walking the tree recursively. Literals are wrapped
 * first, so only operator tokens remain as strings. Brackets then become nested nodes, * binds to
 * the single item before it and | splits a node into alternatives. Nodes with several items become
 * concatenations, and single-item wrappers are collapsed. Malformed input is reported through
 * Error.die along with the whole expression.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.util.LinkedList;
import java.util.List;

class RegExpParser {
   public static final int UNDEF = 0;
   public static final int STAR = 1;
   public static final int CONCATENATION = 2;
   public static final int OR = 3;
   public static final int LITERAL = 4;

   protected Node root;
   protected String exp;

   public RegExpParser(String expression) {
      exp = expression;
      exp = exp.trim();

      root = new Node();

      checkBrackets();

      // Split exp into a sequence of tokens where each is a string
      String tokens[] = exp.split(" +");
      for (int i = 0; i < tokens.length; i++) {
         root.contents.add(tokens[i]);
      }

      // For "a b * | c" the tokens end as an OR of a CONCATENATION of a and STAR(b), plus the
      // literal c, because removeUndefNodes collapses the one-item group holding c.
      processLiterals(root);
      processBrackets(root);
      processStar(root);
      processOr(root);
      processConcatenation(root);
      removeUndefNodes(root);
   }

   /**
    * Rejects a ")" token with no open bracket before it, and any unclosed "(" token. Brackets
    * inside a name are part of a literal, as in processBrackets, which relies on this to always
    * find the matching ")".
    */
   private void checkBrackets() {
      int count = 0;
      String tokens[] = exp.split(" +");
      for (int i = 0; i < tokens.length; i++) {
         if (tokens[i].equals("(")) {
            count++;
         } else if (tokens[i].equals(")")) {
            count--;
         }
         if (count < 0) {
            Error.die(this, new StringBuffer("Invalid brackets in regular expression: ").append(exp).toString());
         }
      }
      if (count != 0) {
         Error.die(this, new StringBuffer("Invalid brackets in regular expression: ").append(exp).toString());
      }
   }

   private void processLiterals(Node node) {
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if (o instanceof Node) {
            processLiterals((Node) o);
         } else if (o instanceof String) {
            String s = (String) o;
            if (!s.equals("(") && !s.equals(")") && !s.equals("*")
               && !s.equals("|")) {
               Node newNode = new Node();
               newNode.type = LITERAL;
               newNode.contents.add(o);
               node.contents.set(i, newNode);
            }
         }
      }
   }

   /**
    * Replaces each "(" ... ")" run at this node's level with a new Node holding the tokens between
    * them. The matching ")" is found by counting depth, and inner brackets stay as strings for the
    * recursive call.
    */
   private void processBrackets(Node node) {
      int level = 0;
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if ((o instanceof String) && ((String) o).equals("(")) {
            level++;
            Node newNode = new Node();
            node.contents.remove(i);
            while (level > 0) {
               o = node.contents.get(i);
               if ((o instanceof String) && ((String) o).equals("(")) {
                  level++;
               } else if ((o instanceof String) && ((String) o).equals(")")) {
                  level--;
               }
               node.contents.remove(i);
               if (level > 0) {
                  newNode.contents.add(o);
               }
            }
            node.contents.add(i, newNode);
            processBrackets(newNode);
         }
      }
   }

   /**
    * A * wraps the item just before it, which may be a literal, a bracketed group or an earlier
    * star, so a * * gives STAR(STAR(a)). A * with nothing before it in its node is rejected.
    */
   private void processStar(Node node) {
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if (o instanceof Node) {
            processStar((Node) o);
         } else if ((o instanceof String) && ((String) o).equals("*")) {
            if (i == 0) {
               Error.die(this, new StringBuffer("Invalid * in regular expression: ").append(exp).toString());
            }
            Node newNode = new Node();
            newNode.type = STAR;
            node.contents.remove(i);
            // Stepping back lets the star node take the preceding item's slot, and the loop then
            // continues with the item that followed the *.
            i--;
            newNode.contents.add(node.contents.get(i));
            node.contents.set(i, newNode);
         }
      }
   }

   /**
    * Children are processed first. Then, if this node holds a |, its items are regrouped into one
    * UNDEF node per alternative and the node becomes OR. An empty alternative, as in | a or a | |
    * b, is rejected, and so is a trailing |.
    */
   private void processOr(Node node) {
      boolean orFound = false;
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if (o instanceof Node) {
            processOr((Node) o);
         } else if ((o instanceof String) && ((String) o).equals("|")) {
            orFound = true;
         }
      }
      if (!orFound) {
         return;
      }
      Object o = null;
      List newContents = new LinkedList();
      int i = 0;
      while (i < node.contents.size()) {
         Node newNode = new Node();
         o = node.contents.get(i);
         while ((i < node.contents.size())
            && !((o instanceof String) && ((String) o).equals("|"))) {
            newNode.contents.add(o);
            i++;
            if (i < node.contents.size()) {
               o = node.contents.get(i);
            }
         }
         i++;
         if (newNode.contents.size() == 0) {
            Error.die(this, new StringBuffer("Invalid | in regular expression: ").append(exp).toString());
         }
         newContents.add(newNode);
      }
      // o is the last item examined; a final | leaves no group after it, so it is caught here.
      if ((o instanceof String) && ((String) o).equals("|")) {
         Error.die(this, new StringBuffer("Invalid | in regular expression: ").append(exp).toString());
      }
      node.contents = newContents;
      node.type = OR;
   }

   /**
    * Only UNDEF nodes with more than one item become concatenations; OR, STAR and LITERAL nodes
    * keep their type.
    */
   private void processConcatenation(Node node) {
      if (node.type == UNDEF && node.contents.size() > 1) {
         node.type = CONCATENATION;
      }
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if (o instanceof Node) {
            processConcatenation((Node) o);
         }
      }
   }

   /**
    * Works post-order, so children are collapsed before their parent. An UNDEF node now holds at
    * most one item and takes over that child's type and contents, so the root itself can become a
    * LITERAL. An empty UNDEF node, as produced by ( ), is rejected.
    */
   private void removeUndefNodes(Node node) {
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         if (o instanceof Node) {
            removeUndefNodes((Node) o);
         }
      }
      if (node.type == UNDEF) {
         if (node.contents.size() == 0) {
            Error.die(this, new StringBuffer("Empty term in regular expression: ").append(exp).toString());
         }
         Node child = (Node) node.contents.get(0);
         node.contents = child.contents;
         node.type = child.type;
      }
   }

   /**
    * contents holds String tokens during parsing and child Nodes afterwards, except that a LITERAL
    * holds its single name string.
    */
   protected class Node {
      int type;
      List contents;

      Node() {
         type = UNDEF;
         contents = new LinkedList();
      }
   }
}
