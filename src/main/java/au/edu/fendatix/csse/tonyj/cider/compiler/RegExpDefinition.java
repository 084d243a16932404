/*
 * Generates the Java source of one compiled regular-expression transformation rule from a DOM tree
 * of Component, ConcatenationTerm, StarTerm and OrTerm elements. The constructor first stamps each
 * such element with a label and gives each Component a ruleClass naming the rule it runs.
 * createRegularExpressionClass later reads both attributes, so it works only on a fully
 * constructed instance. The emitted class RegularExpressionN holds one private inner class per
 * labelled element. Each of these implements RegExpTerm, and together they search the tree of
 * terms with backtracking through the interpreter's undo calls.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegExpDefinition {
   /**
    * Index of this expression; it appears in every generated label and in the generated class name
    * RegularExpressionN.
    */
   private int number;
   private String regExpName;
   private String grammarName;
   /**
    * Root element of the expression; its first child node is the top term that the generated class
    * applies.
    */
   private Element regExpElement;

   public RegExpDefinition(int number, String grammarName, Element regExpElement,
      List transformationDefinitions, List disjunctionDefinitions) {
      this.number = number;
      this.grammarName = grammarName;
      this.regExpElement = regExpElement;
      // DOM getAttribute returns an empty string for a missing attribute, so a missing name is
      // reported through Error.die, located by the element's _line_number_ attribute.
      regExpName = this.regExpElement.getAttribute("name");
      if (regExpName.equals("")) {
         Error.die(this, this.regExpElement.getAttribute("_line_number_"),
            "Regular Expression element does not have a valid name");
      }
      // Both steps only add attributes to the DOM elements; createRegularExpressionClass reads
      // them later when it emits code.
      labelTermsAndComponents();
      setComponentRuleClasses(transformationDefinitions, disjunctionDefinitions);
   }

   /**
    * getElementsByTagName returns descendants in document order, so each element kind is numbered
    * from 1 in that order; with number 3 the second Component is labelled RegExp3_Component2. The
    * labels become inner class names, so the kind inside each prefix keeps them apart across
    * kinds.
    */
   private void labelTermsAndComponents() {
      NodeList list = regExpElement.getElementsByTagName("Component");
      int i;
      for (i = 0; i < list.getLength(); i++) {
         ((Element) list.item(i)).setAttribute("label",
            new StringBuffer("RegExp").append(number).append("_Component").append(i + 1).toString());
      }
      list = regExpElement.getElementsByTagName("ConcatenationTerm");
      for (i = 0; i < list.getLength(); i++) {
         ((Element) list.item(i))
            .setAttribute("label", new StringBuffer("RegExp").append(number).append("_ConcatentationTerm").append(i + 1)
               .toString());
      }
      list = regExpElement.getElementsByTagName("StarTerm");
      for (i = 0; i < list.getLength(); i++) {
         ((Element) list.item(i)).setAttribute("label",
            new StringBuffer("RegExp").append(number).append("_StarTerm").append(i + 1).toString());
      }
      list = regExpElement.getElementsByTagName("OrTerm");
      for (i = 0; i < list.getLength(); i++) {
         ((Element) list.item(i)).setAttribute("label",
            new StringBuffer("RegExp").append(number).append("_OrTerm").append(i + 1).toString());
      }
   }

   /**
    * Chooses the generated rule class each Component will instantiate. The two built-in names win
    * over any user definition of the same name. Otherwise transformation definitions are searched
    * before disjunction definitions, and the first name match wins. For example, a component named
    * Merge matching a transformation numbered 7 gets ruleClass TransformationRule7.
    */
   private void setComponentRuleClasses(List transformationDefinitions,
      List disjunctionDefinitions) {
      NodeList list = regExpElement.getElementsByTagName("Component");
      int i, j;
      for (i = 0; i < list.getLength(); i++) {
         Element component = (Element) list.item(i);
         String componentName = component.getAttribute("name");
         boolean found = false;
         if (componentName.equals("ForceDirectedLayout")) {
            component.setAttribute("ruleClass", "TransformationRuleFDLayout");
            found = true;
         } else if (componentName.equals("CheckForest")) {
            component.setAttribute("ruleClass", "TransformationRuleCheckForest");
            found = true;
         }
         if (!found) {
            // Search for transformation rule name
            for (j = 0; j < transformationDefinitions.size(); j++) {
               // The raw lists must hold only TransformationDefinition objects here and
               // DisjunctionDefinition objects below, or the casts throw ClassCastException.
               TransformationDefinition tDefinition = (TransformationDefinition)
                  transformationDefinitions.get(j);
               if (tDefinition.getName().equals(componentName)) {
                  component.setAttribute("ruleClass",
                     new StringBuffer("TransformationRule").append(tDefinition.getNumber()).toString());
                  found = true;
                  break;
               }
            }
         }
         if (!found) {
            // Search for disjunction rule name
            for (j = 0; j < disjunctionDefinitions.size(); j++) {
               DisjunctionDefinition dDefinition = (DisjunctionDefinition)
                  disjunctionDefinitions.get(j);
               if (dDefinition.getName().equals(componentName)) {
                  component.setAttribute("ruleClass",
                     new StringBuffer("DisjunctionRule").append(dDefinition.getNumber()).toString());
                  found = true;
                  break;
               }
            }
         }
         if (!found) {
            // The reported line is that of the whole regular-expression element, not of the
            // unmatched component.
            Error.die(this,
              regExpElement.getAttribute("_line_number_"),
               new StringBuffer("Regular expression contains ")
                  .append("a component Transformation/Disjunction which is not defined: ")
                  .append(componentName).toString());
         }
      }
   }

   /**
    * Emits one inner class per labelled element, grouped by kind. Java member classes may refer to
    * each other in any declaration order, so the grouping need not follow the nesting.
    */
   private void writeInnerClasses(PrintWriter pw) {
      NodeList list = regExpElement.getElementsByTagName("Component");
      int i;
      for (i = 0; i < list.getLength(); i++) {
         Element component = (Element) list.item(i);
         writeComponentInnerClass(component, pw);
      }
      list = regExpElement.getElementsByTagName("ConcatenationTerm");
      for (i = 0; i < list.getLength(); i++) {
         Element concatenationTerm = (Element) list.item(i);
         writeConcatenationTermInnerClass(concatenationTerm, pw);
      }
      list = regExpElement.getElementsByTagName("StarTerm");
      for (i = 0; i < list.getLength(); i++) {
         Element starTerm = (Element) list.item(i);
         writeStarTermInnerClass(starTerm, pw);
      }
      list = regExpElement.getElementsByTagName("OrTerm");
      for (i = 0; i < list.getLength(); i++) {
         Element orTerm = (Element) list.item(i);
         writeOrTermInnerClass(orTerm, pw);
      }
   }

   /**
    * Generated component term: wraps an instance of the component's ruleClass and delegates each
    * apply call to it. It uses parallelApply when the parallel attribute is true in any letter
    * case, and normalApply otherwise.
    */
   private void writeComponentInnerClass(Element component, PrintWriter pw) {
      pw.println(new StringBuffer("\tprivate class ")
         .append(component.getAttribute("label")).append(" implements RegExpTerm {").toString());
      pw.println("");
      pw.println("\t\tprivate TransformationRule rule;");
      pw.println("");
      pw.println(new StringBuffer("\t\tpublic ")
         .append(component.getAttribute("label"))
         .append("(ParseForest f, ConstraintSolver cs)").toString());
      pw.println("\t\t{");
      pw.println(new StringBuffer("\t\t\trule = new ")
         .append(component.getAttribute("ruleClass")).append("(f, cs);").toString());
      pw.println("\t\t}");
      pw.println("");
      pw.println("\t\tpublic boolean apply()");
      pw.println("\t\t{");
      if (component.getAttribute("parallel").equalsIgnoreCase("true")) {
         pw.println("\t\t\treturn rule.parallelApply();");
      } else {
         pw.println("\t\t\treturn rule.normalApply();");
      }
      pw.println("\t\t}");
      pw.println("\t}");
      pw.println("");
   }

   /**
    * Generated star term: on its first apply it repeatedly builds and applies a fresh instance of
    * its child term until an application fails. It then reports success even if no application
    * succeeded. Every later call returns false, so a star offers a single solution to any
    * enclosing backtracking.
    */
   private void writeStarTermInnerClass(Element starTerm, PrintWriter pw) {
      Element child = (Element) starTerm.getFirstChild();
      pw.println(new StringBuffer("\tprivate class ")
         .append(starTerm.getAttribute("label")).append(" implements RegExpTerm {").toString());
      pw.println("");
      pw.println("\t\tprivate boolean alreadyApplied;");
      pw.println("\t\tprivate ParseForest forest;");
      pw.println("\t\tprivate ConstraintSolver csolver;");
      pw.println("");
      pw.println(new StringBuffer("\t\tpublic ").append(starTerm.getAttribute("label"))
         .append("(ParseForest f, ConstraintSolver cs)").toString());
      pw.println("\t\t{");
      pw.println("\t\t\talreadyApplied = false;");
      pw.println("\t\t\tforest = f;");
      pw.println("\t\t\tcsolver = cs;");
      pw.println("\t\t}");
      pw.println("");
      pw.println("\t\tpublic boolean apply()");
      pw.println("\t\t{");
      pw.println("\t\t\tif (alreadyApplied)");
      pw.println("\t\t\t\treturn false;");
      pw.println("");
      pw.println("\t\t\tRegExpTerm term = null;");
      pw.println("\t\t\tdo {");
      // A new child instance on each pass means every repetition starts with fresh term state
      // rather than resuming the previous instance's alternatives.
      pw.println(new StringBuffer("\t\t\t\tterm = new ")
         .append(child.getAttribute("label")).append("(forest, csolver);").toString());
      pw.println("\t\t\t} while (term.apply());");
      pw.println("\t\t\talreadyApplied = true;");
      pw.println("\t\t\treturn true;");
      pw.println("\t\t}");
      pw.println("\t}");
      pw.println("");
   }

   /**
    * Generated or term: every alternative is built in the constructor, and level survives between
    * apply calls. Each call therefore resumes at the alternative that last succeeded and asks it
    * for its next solution. A failed alternative is skipped from then on, so repeated calls
    * enumerate the first alternative's solutions, then the second's, and so on.
    */
   private void writeOrTermInnerClass(Element orTerm, PrintWriter pw) {
      NodeList childList = orTerm.getChildNodes();
      pw.println(new StringBuffer("\tprivate class ").append(orTerm.getAttribute("label")).append(" implements RegExpTerm {").toString());
      pw.println("");
      pw.println("\t\tprivate int level;");
      pw.println("\t\tprivate RegExpTerm terms[];");
      pw.println("");
      pw.println(new StringBuffer("\t\tpublic ").append(orTerm.getAttribute("label")).append("(ParseForest f, ConstraintSolver cs)").toString());
      pw.println("\t\t{");
      pw.println("\t\t\tlevel = 0;");
      // The array gets one slot per child node of the OrTerm, and the same count is emitted as the
      // bound of the generated while loop below.
      pw.println(new StringBuffer("\t\t\tterms = new RegExpTerm[")
         .append(childList.getLength()).append("];").toString());
      int i;
      for (i = 0; i < childList.getLength(); i++) {
         Element child = (Element) childList.item(i);
         pw.println(new StringBuffer("\t\t\tterms[")
            .append(i).append("] = new ")
            .append(child.getAttribute("label")).append("(f, cs);").toString());
      }
      pw.println("\t\t}");
      pw.println("");
      pw.println("\t\tpublic boolean apply()");
      pw.println("\t\t{");
      pw.println(new StringBuffer("\t\t\t")
         .append("while (level < ").append(childList.getLength()).append(") {").toString());
      pw.println("\t\t\t\tif (terms[level].apply())");
      pw.println("\t\t\t\t\treturn true;");
      pw.println("\t\t\t\tlevel++;");
      pw.println("\t\t\t}");
      pw.println("\t\t\treturn false;");
      pw.println("\t\t}");
      pw.println("\t}");
      pw.println("");
   }

   /**
    * Generated concatenation term: a depth-first backtracking search over its children in order.
    * processLevel(level) records the undo index, then builds a fresh term for level+1 for each
    * solution of terms[level] and recurses. If the deeper levels fail, it undoes back to the
    * recorded index and asks terms[level] for its next solution. Only terms[0] exists from
    * construction, so later terms restart whenever an earlier level changes.
    */
   private void writeConcatenationTermInnerClass(Element concatenationTerm, PrintWriter pw) {
      NodeList childList = concatenationTerm.getChildNodes();
      pw.println(new StringBuffer("\tprivate class ").append(concatenationTerm.getAttribute("label")).append(" implements RegExpTerm {").toString());
      pw.println("");
      pw.println("\t\tprivate boolean existingSolutionFlag;");
      pw.println("\t\tprivate ParseForest forest;");
      pw.println("\t\tprivate ConstraintSolver csolver;");
      pw.println("\t\tprivate int undoPoint[];");
      pw.println("\t\tprivate RegExpTerm terms[];");
      pw.println("");
      pw.println(new StringBuffer("\t\tpublic ").append(concatenationTerm.getAttribute("label")).append("(ParseForest f, ConstraintSolver cs)").toString());
      pw.println("\t\t{");
      pw.println("\t\t\texistingSolutionFlag = false;");
      pw.println("\t\t\tforest = f;");
      pw.println("\t\t\tcsolver = cs;");
      pw.println(new StringBuffer("\t\t\tundoPoint = new int[")
         .append(childList.getLength()).append("];").toString());
      pw.println(new StringBuffer("\t\t\tterms = new RegExpTerm[")
         .append(childList.getLength()).append("];").toString());
      Element child = (Element) childList.item(0);
      pw.println(new StringBuffer("\t\t\tterms[0] = new ")
         .append(child.getAttribute("label")).append("(forest, csolver);").toString());
      pw.println("\t\t}");
      pw.println("");
      pw.println("\t\tpublic boolean apply()");
      pw.println("\t\t{");
      // A repeat call looks for the next solution. Working from the last level down, it rolls back
      // that level's work and resumes it, and any level above 0 that finds a new solution
      // completes the search again. If none does, everything is undone and level 0 is asked for
      // its next solution.
      pw.println("\t\t\tif (existingSolutionFlag) {");
      pw.println(new StringBuffer("\t\t\t\tfor (int level = ")
         .append(childList.getLength() - 1).append("; level > 0; level--) {").toString());
      pw.println("\t\t\t\t\tforest.getInterpreter().undoActions(undoPoint[level]);");
      pw.println("\t\t\t\t\tif (processLevel(level))");
      pw.println("\t\t\t\t\t\treturn true;");
      pw.println("\t\t\t\t}");
      pw.println("\t\t\t\tforest.getInterpreter().undoActions(undoPoint[0]);");
      pw.println("\t\t\t}");
      pw.println("\t\t\texistingSolutionFlag = processLevel(0);");
      pw.println("\t\t\treturn existingSolutionFlag;");
      pw.println("\t\t}");
      pw.println("");
      pw.println("\t\tpublic boolean processLevel(int level)");
      pw.println("\t\t{");
      pw.println("\t\t\tundoPoint[level] = forest.getInterpreter().getUndoIndex();");
      pw.println("\t\t\twhile (terms[level].apply()) {");
      pw.println("\t\t\t\tswitch (level) {");
      int i;
      // For n children this emits cases 0 to n-2, each building the next term, and case n-1
      // returns true because the last term has just succeeded. With 3 children, case 0 builds
      // terms[1], case 1 builds terms[2] and case 2 returns true.
      for (i = 1; i < childList.getLength(); i++) {
         child = (Element) childList.item(i);
         pw.println(new StringBuffer("\t\t\t\t\tcase ")
            .append(i - 1).append(":").toString());
         pw.println(new StringBuffer("\t\t\t\t\t\tterms[")
            .append(i).append("] = new ")
            .append(child.getAttribute("label")).append("(forest, csolver);").toString());
         pw.println("\t\t\t\t\t\tbreak;");
      }
      pw.println(new StringBuffer("\t\t\t\t\tcase ")
         .append(childList.getLength() - 1).append(":").toString());
      pw.println("\t\t\t\t\t\treturn true;");
      // Reached only for a level outside 0 to n-1, which neither apply nor the recursion, which
      // stops at the last level, passes in.
      pw.println("\t\t\t\t\tdefault:");
      pw.println("\t\t\t\t\t\tLog.getLogger().severe(\"Invalid level found when processing Concatenation Term\");");
      pw.println("\t\t\t\t\t\tError.die(\"Invalid level found when processing Concatenation Term\");");
      pw.println("\t\t\t\t\t\tbreak;");
      pw.println("\t\t\t\t}");
      pw.println("\t\t\t\tif (processLevel(level+1))");
      pw.println("\t\t\t\t\treturn true;");
      // Rolls back what this level's latest solution and the failed deeper levels did before
      // asking this level for its next solution.
      pw.println("\t\t\t\tforest.getInterpreter().undoActions(undoPoint[level]);");
      pw.println("\t\t\t}");
      pw.println("\t\t\treturn false;");
      pw.println("\t\t}");
      pw.println("\t}");
      pw.println("");
   }

   /**
    * Writes RegularExpressionN.java into the interpreter package directory. The generated
    * normalApply runs only once per instance and turns undo on around baseTerm.apply(). Afterwards
    * it turns undo off again only if it was off before, so the caller's setting is kept. The
    * generated parallelApply always returns false.
    */
   public void createRegularExpressionClass() {
      // The top term is the element's first child node; its label names the inner class that is
      // built as baseTerm.
      Element child = (Element) regExpElement.getFirstChild();

      PrintWriter pw = Compiler.openTextFile(new StringBuffer(Compiler.PACKAGE_DIRECTORY)
         .append("RegularExpression").append(number).append(".java").toString());
      pw.println("");
      pw.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
      pw.println("");
      pw.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
      pw.println("");
      pw.println(new StringBuffer("class RegularExpression")
         .append(number).append(" implements TransformationRule {").toString());
      pw.println("");
      pw.println("\tprivate boolean expAlreadyApplied;");
      pw.println("\tprivate ParseForest pForest;");
      pw.println("\tprivate RegExpTerm baseTerm;");
      pw.println("");
      pw.println(new StringBuffer("\t")
         .append("public RegularExpression").append(number)
         .append("(ParseForest forest, ConstraintSolver csolver)").toString());
      pw.println("\t{");
      pw.println("\t\texpAlreadyApplied = false;");
      pw.println("\t\tpForest = forest;");
      pw.println(new StringBuffer("\t\t")
         .append("baseTerm = new ").append(child.getAttribute("label"))
         .append("(forest, csolver);").toString());
      pw.println("\t}");
      pw.println("\tpublic boolean normalApply()");
      pw.println("\t{");
      pw.println("\t\tif (expAlreadyApplied)");
      pw.println("\t\t\treturn false;");
      pw.println("");
      pw.println("\t\tboolean tempUE = pForest.getInterpreter().isUndoEnabled();");
      pw.println("\t\tpForest.getInterpreter().enableUndo();");
      pw.println("\t\tboolean success = baseTerm.apply();");
      pw.println("\t\tif (!tempUE)");
      pw.println("\t\t\tpForest.getInterpreter().disableUndo();");
      pw.println("\t\texpAlreadyApplied = true;");
      pw.println("\t\tif (success)");
      pw.println(new StringBuffer("\t\t\tLog.getLogger().info(\"Regular Expression ")
         .append(regExpName).append(" successfully (asynchronously) applied\");").toString());
      pw.println("\t\treturn success;");
      pw.println("\t}");
      pw.println("");
      pw.println("\tpublic boolean parallelApply()");
      pw.println("\t{");
      pw.println("\t\treturn false;");
      pw.println("\t}");
      pw.println("");
      // Now create inner classes for Components etc
      writeInnerClasses(pw);
      pw.println("}");
      pw.println("");
      pw.close();
   }

   public String getName() {
      return regExpName;
   }

   public int getNumber() {
      return number;
   }
}
