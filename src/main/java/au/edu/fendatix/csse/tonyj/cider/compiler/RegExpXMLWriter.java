/*
 * Turns a parsed expression into the nested XML elements that RegExpDefinition looks for. It
 * writes the tree depth-first from root, starting at two tabs and adding one tab per level.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintWriter;

class RegExpXMLWriter extends RegExpParser {
   public RegExpXMLWriter(String s) {
      super(s);
   }

   public void write(PrintWriter pw) {
      writeTerm(pw, root, "\t\t");
   }

   /**
    * Literals become self-closing Component elements; other nodes get an opening tag, their
    * children and a closing tag. A trailing ! marks a parallel component and is removed from the
    * name, so Layout! gives name Layout with parallel true.
    */
   private void writeTerm(PrintWriter pw, RegExpParser.Node node, String indent) {
      if (node.type == LITERAL) {
         String component = (String) node.contents.get(0);
         if (component.endsWith("!")) {
            pw.println(new StringBuffer(indent).append("<Component name=\"")
               .append(component.substring(0, component.length() - 1))
               .append("\" parallel=\"true\" />").toString());
         } else {
            pw.println(new StringBuffer(indent).append("<Component name=\"")
               .append(component).append("\" parallel=\"false\" />").toString());
         }
         return;
      } else if (node.type == STAR) {
         pw.println(new StringBuffer(indent).append("<StarTerm>").toString());
      } else if (node.type == OR) {
         pw.println(new StringBuffer(indent).append("<OrTerm>").toString());
      } else if (node.type == CONCATENATION) {
         pw.println(new StringBuffer(indent).append("<ConcatenationTerm>").toString());
      } else {
         // removeUndefNodes leaves no UNDEF nodes, so only a type the parser never produces
         // reaches this branch.
         Error.die(this, new StringBuffer("Could not process regular expression: ").append(exp).toString());
      }
      for (int i = 0; i < node.contents.size(); i++) {
         Object o = node.contents.get(i);
         writeTerm(pw, (Node) o, new StringBuffer(indent).append("\t").toString());
      }
      if (node.type == STAR) {
         pw.println(new StringBuffer(indent).append("</StarTerm>").toString());
      } else if (node.type == OR) {
         pw.println(new StringBuffer(indent).append("</OrTerm>").toString());
      } else if (node.type == CONCATENATION) {
         pw.println(new StringBuffer(indent).append("</ConcatenationTerm>").toString());
      }
   }
}
