/*
 * Reads a named disjunction element from the grammar XML and resolves each child, by name, to an
 * already-built TransformationDefinition. It then writes Java source for a DisjunctionRule class
 * that tries those transformations. The constructor requires a name and at least two distinct,
 * known transformations, and calls Error.die otherwise. createDisjunctionRuleClass is meant to run
 * after construction, and it uses number to name both the generated file and the generated class.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DisjunctionDefinition
{
   /**
    * number is the suffix of the generated file and class name, so two definitions with the same
    * number write to the same file.
    */
   private int number;
   private String disjunctionName, grammarName;
   private List transformationsList;



   public DisjunctionDefinition(int number, String grammarName, Element element, List transList)
   {
      this.number = number;
      this.grammarName = grammarName;
      // A missing or empty name attribute is rejected before any children are read.
      disjunctionName = element.getAttribute("name");
      if (disjunctionName.equals("")) {
         Error.die(this,
                   element.getAttribute("_line_number_"),
                   "Disjunction element does not have a valid name");
      }

      transformationsList = new LinkedList();

      readInTransformations(element, transList);

      // The size check runs only after all children are resolved; a disjunction with a single
      // child gives size 1 and aborts here.
      if (transformationsList.size() < 2) {
         Error.die(this,
                   element.getAttribute("_line_number_"),
                   "Disjunction element must have at least two components");
      }
   }



   private void readInTransformations(Element element, List transList)
   {
      NodeList childList = element.getChildNodes();
      Element child;
      TransformationDefinition td;
      boolean found;
      String transName;

      for (int i=0; i < childList.getLength(); i++) {
         // Every child node is cast to Element, so this method expects the disjunction's child
         // nodes to be elements only.
         child = (Element) childList.item(i);
         transName = child.getAttribute("name");

         found = false;
         // Linear search of transList by name; the loop stops at the first match, so only the
         // earliest definition with a given name can ever be chosen.
         for (int j=0; j < transList.size(); j++) {
            td = (TransformationDefinition) transList.get(j);
            if (td.getName().equals(transName)) {
               // Naming the same transformation twice resolves to the same object both times, so
               // the second occurrence is caught here and aborts.
               if (transformationsList.contains(td)) {
                  Error.die(this,
                            element.getAttribute("_line_number_"),
                            "Duplication error: " +
                                 "Transformation specified more than once: " +
                                 transName);
               }

               transformationsList.add(td);
               found = true;
               break;
            }
         }

         // An unknown name aborts, and the line number reported is the disjunction element's, not
         // the child's.
         if (!found) {
            Error.die(this,
                      element.getAttribute("_line_number_"),
                      "Disjunction refers to a transformation that has " +
                        "not been specified: " +
                        transName);
         }
      }

   }



   public void createDisjunctionRuleClass()
   {
      PrintWriter out = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY +
                                              "DisjunctionRule" + number +
                                              ".java");

      out.println("");
      out.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
      out.println("");
      out.println("import java.util.List;");
      out.println("import java.util.Vector;");
      out.println("import java.util.Map;");
      out.println("import java.util.HashMap;");
      out.println("import java.util.Iterator;");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
      out.println("");
      out.println("class DisjunctionRule" + number +
                           " implements TransformationRule {");
      out.println("");
      out.println("\tprivate int listIndex;");
      out.println("\tprivate List transformationsList;");
      out.println("");
      out.println("\tpublic DisjunctionRule" + number +
                      "(ParseForest f, ConstraintSolver cs)");
      out.println("\t{");
      out.println("\t\tlistIndex = 0;");
      // The generated Vector's initial capacity is one more than the rule count; it only presizes
      // storage and does not limit the list.
      out.println("\t\ttransformationsList = new Vector(" +
                      (transformationsList.size()+1) + ");");
      // Each constituent becomes new TransformationRule<n>(f, cs) in definition order, and that
      // order is the order the generated normalApply tries them.
      for (int i=0; i < transformationsList.size(); i++) {
         TransformationDefinition td = (TransformationDefinition)
                                        transformationsList.get(i);
         out.println("\t\ttransformationsList.add(" +
                         "new TransformationRule" + td.getNumber() +
                         "(f, cs));");
      }
      out.println("\t}");
      out.println("\tpublic boolean normalApply()");
      out.println("\t{");
      // Generated normalApply tries the rules in order and returns true at the first success.
      // listIndex is a field that is never reset: a later call retries the rule that last
      // succeeded and skips the rules that already failed.
      out.println("\t\twhile (listIndex < transformationsList.size()) {");
      out.println("\t\t\tBasicTransformationRule rule = " +
                      "(BasicTransformationRule) transformationsList.get(listIndex);");
      out.println("\t\t\tif (rule.normalApply()) {");
      out.println("\t\t\t\tLog.getLogger().info(\"Disjunction " + disjunctionName +
                                 " successfully asynchronously applied\");");
      out.println("\t\t\t\treturn true;");
      out.println("\t\t\t}");
      out.println("\t\t\tlistIndex++;");
      out.println("\t\t}");
      out.println("\t\treturn false;");
      out.println("\t}");
      out.println("");
      out.println("\tpublic boolean parallelApply()");
      out.println("\t{");
      out.println("\t\tboolean success = false;");
      out.println("\t\tMap recordMap = new HashMap();");
      out.println("\t\tTransformationRecord record;");
      out.println("\t\tBasicTransformationRule rule;");
      // Generated parallelApply collects every record from each remaining rule, calling evaluate
      // until it returns null, and only then applies them all. It leaves listIndex at the end of
      // the list, so later calls to either apply method find no rules left.
      out.println("\t\twhile (listIndex < transformationsList.size()) {");
      out.println("\t\t\trule = (BasicTransformationRule) transformationsList.get(listIndex);");
      out.println("\t\t\trecord = rule.evaluate();");
      out.println("\t\t\twhile (record != null) {");
      out.println("\t\t\t\trecordMap.put(record, rule);");
      out.println("\t\t\t\trecord = rule.evaluate();");
      out.println("\t\t\t}");
      out.println("\t\t\tlistIndex++;");
      out.println("\t\t}");
      // HashMap key order is unspecified, so the collected records are applied in no fixed order;
      // success is true if any single apply succeeds.
      out.println("\t\tIterator iter = recordMap.keySet().iterator();");
      out.println("\t\twhile (iter.hasNext()) {");
      out.println("\t\t\trecord = (TransformationRecord) iter.next();");
      out.println("\t\t\trule = (BasicTransformationRule) recordMap.get(record);");
      out.println("\t\t\tif (rule.apply(record))");
      out.println("\t\t\t\tsuccess = true;");
      out.println("\t\t}");
      out.println("\t\tif (success)");
      out.println("\t\t\tLog.getLogger().info(\"Disjunction " + disjunctionName +
                                           " successfully synchronously applied\");");
      out.println("\t\treturn success;");
      out.println("\t}");
      out.println("}");
      out.println("");
      out.close();

   }



   public String getName()
   {
      return disjunctionName;
   }



   public int getNumber()
   {
      return number;
   }



}
