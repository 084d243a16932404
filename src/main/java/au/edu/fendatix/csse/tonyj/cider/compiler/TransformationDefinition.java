/*
 * Compiles one <Transformation> element of a grammar's XML into two generated Java sources: a
 * record class that holds the symbols and constraints bound by one match, and a rule class that
 * searches a parse forest for matches and rewrites them. The constructor checks the element in a
 * fixed order, filling the inherited symbol maps plus newTerminalSymbols and writing symbol_name,
 * attribute_name, symbol_type and attribute_datatype attributes onto DOM elements. Later checks
 * and both code generators read those maps and attributes. createTransformationRecordClass and
 * createTransformationRuleClass print code from that state, and the rule class uses the record
 * class of the same number. Every error is reported through Error.die with the offending element's
 * _line_number_ attribute.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintCompiler;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The inherited maps inputSymbols, existentialSymbols, referableExistentialSymbols,
 * positiveExistentialSymbols, negativeExistentialSymbols and outputSymbols are filled by the
 * constructor below, together with this class's own fields. Both generators read them afterwards.
 */
public class TransformationDefinition extends RuleDefinition
{
   /**
    * All production definitions, searched by name in getProduction. Every ApplyProduction element,
    * and through it every GetSymbol and SetSymbol, must name one of them.
    */
   private List productionList;
   /**
    * Input symbol names in the order their <Symbol> elements appear. The generated apply removes
    * input subtrees in this document order rather than in the iteration order of the inputSymbols
    * map.
    */
   private LinkedList inputSymbolsInOrder;
   /**
    * Maps the name of each <NewTerminalSymbol> to its SymbolDefinition. readOutputSymbols
    * guarantees that every entry has a terminal type and a name unique across all symbol maps.
    */
   private Map newTerminalSymbols;

   /**
    * Each step relies on the ones before it. readOutputSymbols needs the input and existential
    * maps for its duplicate checks. parseAttributeStrings needs all four symbol maps to resolve
    * "symbol.attribute" names. checkSetAttributeSymbols, checkVariables and
    * checkSolverConstraintDependencies read the symbol_name attribute that parseAttributeStrings
    * writes, so reordering these calls would make valid rules fail their lookups.
    */
   public TransformationDefinition(int number, String grammarName, Element transElement,
      List symbolDefinitionList, List productionList,
      String constraintClass, String constraintExpressionClass, ConstraintCompiler constraintCompiler)
   {
      super(false, number, grammarName, transElement, symbolDefinitionList,
         constraintClass, constraintExpressionClass, constraintCompiler);
      // The name check runs before the tag check. An unnamed element with the wrong tag therefore
      // reports the name error.
      if (ruleName.equals(""))
      {
         Error.die(this, transElement.getAttribute("_line_number_"),
            "Transformation element does not have a valid name");
      }
      this.productionList = productionList;
      inputSymbolsInOrder = new LinkedList();
      newTerminalSymbols = new HashMap();
      if (!transElement.getTagName().equals("Transformation"))
      {
         Error.die(this, transElement.getAttribute("_line_number_"),
            "Expecting a <Transformation> element");
      }
      // The constraint set is optional. When it is null, existential reading, variable scoping and
      // constraint labelling are skipped, and evaluate's generated test becomes "if (true)".
      mainConstraintSetElement = getChildElement(transElement, "ConstraintSet");
      // This must run before readOutputSymbols, which passes each GetSymbol's parent name to
      // getProduction and uses the result without a null check.
      checkProductionsExist();
      readInputSymbols();
      if (mainConstraintSetElement != null)
         readExistentialSymbols(mainConstraintSetElement, true, true);
      readOutputSymbols();
      parseAttributeStrings(ruleElement);
      checkSetAttributeSymbols();
      if (mainConstraintSetElement != null)
         checkVariables(mainConstraintSetElement, new HashMap());
      checkNewTerminalSymbols();
      checkOutputsInOrder();
      checkSolverConstraintDependencies();
      relocateReferableSymbolConstraints();
      if (mainConstraintSetElement != null)
      {
         // The labels assigned here become the suffixes of generated names such as
         // constraint<label>, cvArray<label> and evaluateConstraint<label>, so they must exist
         // before any code is printed.
         labelConstraints(mainConstraintSetElement, "");
         labelConstraintExistsDependencies();
      }
      // Runs last, after every symbol map and DOM annotation is complete.
      generateCodeForAllFunctions();
   }

   /**
    * Linear search by name. It returns the first match, so a duplicated name resolves to the
    * earliest entry in productionList; it returns null when nothing matches.
    */
   private ProductionDefinition getProduction(String productionName)
   {
      for (int i = 0; i < productionList.size(); i++)
      {
         ProductionDefinition prod = (ProductionDefinition)productionList.get(i);
         if (prod.getName().equals(productionName))
            return prod;
      }
      return null;
   }

   private void checkProductionsExist()
   {
      // getElementsByTagName searches all descendants, so every ApplyProduction element anywhere
      // in the rule is checked, not only the direct children of ApplyActions.
      NodeList productionElementList = ruleElement.getElementsByTagName("ApplyProduction");
      for (int i = 0; i < productionElementList.getLength(); i++)
      {
         Element productionElement = (Element)productionElementList.item(i);
         if (getProduction(productionElement.getAttribute("name")) == null)
         {
            Error.die(this, productionElement.getAttribute("_line_number_"),
               "Transformation refers to a production rule which is not defined: "
               + productionElement.getAttribute("name"));
         }
      }
   }

   /**
    * Fills inputSymbols and inputSymbolsInOrder from the required <InputSymbols> child. Each child
    * must be a <Symbol> whose name is not yet used and whose type getSymbolDefinition knows. For
    * example, a second <Symbol name="a"> stops compilation with a duplication error.
    */
   private void readInputSymbols()
   {
      Element inSymbolsElement = getChildElement(ruleElement, "InputSymbols");
      if (inSymbolsElement == null)
      {
         Error.die(this, ruleElement.getAttribute("_line_number_"),
            "Expecting <Transformation> element to contain an <InputSymbols> element");
      }
      NodeList inSymbolsChildNodes = inSymbolsElement.getChildNodes();
      for (int i = 0; i < inSymbolsChildNodes.getLength(); i++)
      {
         Element child = (Element)inSymbolsChildNodes.item(i);
         if (child.getTagName().equals("Symbol"))
         {
            if (inputSymbols.containsKey(child.getAttribute("name")))
            {
               Error.die(this, child.getAttribute("_line_number_"),
                  "Transformation contains a symbol name duplication: "
                  + child.getAttribute("name"));
            }
            SymbolDefinition symDef = getSymbolDefinition(child.getAttribute("type"));
            if (symDef == null)
            {
               Error.die(this, child.getAttribute("_line_number_"),
                  "Transformation refers to undefined symbol type: "
                  + child.getAttribute("type"));
            }
            inputSymbols.put(child.getAttribute("name"), symDef);
            inputSymbolsInOrder.addLast(child.getAttribute("name"));
         }
         else
         {
            Error.die(this, child.getAttribute("_line_number_"),
               "Expecting <InputSymbols> in a transformation to contain"
               + " only <Symbol> elements");
         }
      }
   }

   /**
    * Walks the constraint set recursively and records every <Symbol> as existential. A Symbol is
    * referable while no NotExists encloses it; otherwise the positive flag decides whether it is
    * positive or negative. The constructor starts the walk with referable and positive both true.
    */
   private void readExistentialSymbols(Node currentNode, boolean referable, boolean positive)
   {
      NodeList childNodes = currentNode.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         Node curNode = childNodes.item(i);
         if (curNode.getNodeName().equals("Symbol"))
         {
            Element symbolElement = (Element)curNode;
            // Names must also be unique against input symbols, because the record class later gets
            // one field per name across all maps.
            if (inputSymbols.containsKey(symbolElement.getAttribute("name"))
               || existentialSymbols.containsKey(symbolElement.getAttribute("name")))
            {
               Error.die(this, symbolElement.getAttribute("_line_number_"),
                  "Transformation contains a symbol name duplication: "
                  + symbolElement.getAttribute("name"));
            }
            SymbolDefinition symDef = getSymbolDefinition(symbolElement.getAttribute("type"));
            if (symDef == null)
            {
               Error.die(this, symbolElement.getAttribute("_line_number_"),
                  "Transformation refers to undefined symbol type: "
                  + symbolElement.getAttribute("type"));
            }
            existentialSymbols.put(symbolElement.getAttribute("name"), symDef);
            if (referable)
               referableExistentialSymbols.put(symbolElement.getAttribute("name"), symDef);
            else if (positive)
               positiveExistentialSymbols.put(symbolElement.getAttribute("name"), symDef);
            else
               negativeExistentialSymbols.put(symbolElement.getAttribute("name"), symDef);
         }
         // Every child is walked, Symbol or not. Entering NotExists makes the symbols below it
         // non-referable and flips positive, while any other element passes both flags down
         // unchanged. Example: a Symbol under ConstraintSet/Exists stays referable; under
         // ConstraintSet/NotExists it is negative; under NotExists/NotExists it is positive but
         // not referable.
         if (curNode.getNodeName().equals("NotExists"))
            readExistentialSymbols(curNode, false, !positive);
         else
            readExistentialSymbols(curNode, referable, positive);
      }
   }

   /**
    * Registers the symbols that the actions create: each <NewTerminalSymbol> goes into
    * newTerminalSymbols, and each <GetSymbol> label goes into outputSymbols. Both kinds are
    * searched anywhere in the rule element.
    */
   private void readOutputSymbols()
   {
      NodeList newTermSymbolList = ruleElement.getElementsByTagName("NewTerminalSymbol");
      for (int i = 0; i < newTermSymbolList.getLength(); i++)
      {
         Element newTermSymbol = (Element)newTermSymbolList.item(i);
         // A new terminal name may not repeat an input or existential name, nor an earlier new
         // terminal name.
         if (inputSymbols.containsKey(newTermSymbol.getAttribute("name"))
            || existentialSymbols.containsKey(newTermSymbol.getAttribute("name"))
            || newTerminalSymbols.containsKey(newTermSymbol.getAttribute("name")))
         {
            Error.die(this, newTermSymbol.getAttribute("_line_number_"),
               "Transformation contains a symbol name duplication: "
               + newTermSymbol.getAttribute("name"));
         }
         SymbolDefinition symDef = getSymbolDefinition(newTermSymbol.getAttribute("type"));
         if (symDef == null)
         {
            Error.die(this, newTermSymbol.getAttribute("_line_number_"),
               "Transformation refers to undefined symbol type: "
               + newTermSymbol.getAttribute("type"));
         }
         // Only terminal types may be created directly. Other symbol types can enter the forest
         // only as outputs of an applied production.
         if (!symDef.isTerminal())
         {
            Error.die(this, newTermSymbol.getAttribute("_line_number_"),
               "Transformation tries to create a new terminal symbol that is not terminal: "
               + newTermSymbol.getAttribute("type"));
         }
         newTerminalSymbols.put(newTermSymbol.getAttribute("name"), symDef);
      }

      NodeList symGetList = ruleElement.getElementsByTagName("GetSymbol");
      for (int i = 0; i < symGetList.getLength(); i++)
      {
         Element curSymGet = (Element)symGetList.item(i);
         // The GetSymbol's parent is taken to be its ApplyProduction. checkProductionsExist has
         // already confirmed that every ApplyProduction name resolves.
         ProductionDefinition prodDef = getProduction(((Element)curSymGet.getParentNode()).getAttribute("name"));
         if (!prodDef.getOutputSymbols().containsKey(curSymGet.getAttribute("name")))
         {
            Error.die(this, curSymGet.getAttribute("_line_number_"),
               "<ApplyProduction> refers to an output symbol whose name is not defined in"
               + " the production: " + curSymGet.getAttribute("name"));
         }
         // The label, not the production-side name, becomes the symbol's name in this
         // transformation. It therefore has to be unique across all four maps, including labels
         // registered by earlier GetSymbols.
         if (inputSymbols.containsKey(curSymGet.getAttribute("label"))
            || existentialSymbols.containsKey(curSymGet.getAttribute("label"))
            || newTerminalSymbols.containsKey(curSymGet.getAttribute("label"))
            || outputSymbols.containsKey(curSymGet.getAttribute("label")))
         {
            Error.die(this, curSymGet.getAttribute("_line_number_"),
               "Transformation contains a symbol name duplication: "
               + curSymGet.getAttribute("label"));
         }
         // The label is bound to the production's own output SymbolDefinition. For example, label
         // "x" for output "result" takes the type of "result".
         outputSymbols.put(curSymGet.getAttribute("label"),
            prodDef.getOutputSymbols().get(curSymGet.getAttribute("name")));
      }
   }

   /**
    * Only symbols that the transformation creates or keeps can be assigned: new terminals,
    * production outputs and referable existentials. Input symbols are not accepted, since the
    * generated apply removes their subtrees before any action runs.
    */
   private void checkSetAttributeSymbols()
   {
      Element actionsElement = getChildElement(ruleElement, "ApplyActions");
      NodeList setAttrElements = actionsElement.getElementsByTagName("SetAttribute");
      for (int i = 0; i < setAttrElements.getLength(); i++)
      {
         Element setAttr = (Element)setAttrElements.item(i);
         if (!newTerminalSymbols.containsKey(setAttr.getAttribute("symbol_name"))
            && !outputSymbols.containsKey(setAttr.getAttribute("symbol_name"))
            && !referableExistentialSymbols.containsKey(setAttr.getAttribute("symbol_name")))
         {
            Error.die(this, setAttr.getAttribute("_line_number_"),
               "<SetAttribute> symbol name not an valid setable symbol for this transformation: "
               + setAttr.getAttribute("symbol_name"));
         }
      }

   }

   /**
    * Recursively annotates every element under xmlElement. SymbolValue names must resolve to an
    * input, output or existential symbol. SetAttribute, AttributeValue and Variable elements get
    * their "symbol.attribute" name split into separate attributes, plus the symbol type and
    * attribute data type that the code generators later read.
    */
   private void parseAttributeStrings(Element xmlElement)
   {
      NodeList childNodes = xmlElement.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         // Text, comment and other non-element nodes are skipped here, so only elements are cast.
         if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
            continue;

         Element curElement = (Element)childNodes.item(i);
         if (curElement.getTagName().equals("SymbolValue"))
         {
            String symbolName = curElement.getAttribute("name");
            // Unlike the lookup below, SymbolValue does not consult newTerminalSymbols.
            SymbolDefinition sDef = (SymbolDefinition)inputSymbols.get(symbolName);
            if (sDef == null)
               sDef = (SymbolDefinition)outputSymbols.get(symbolName);
            if (sDef == null)
               sDef = (SymbolDefinition)existentialSymbols.get(symbolName);
            if (sDef == null)
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "Symbol name not defined for this production: " + symbolName);
            }
         }
         if (curElement.getTagName().equals("SetAttribute")
            || curElement.getTagName().equals("AttributeValue")
            || curElement.getTagName().equals("Variable"))
         {
            String attrName = curElement.getAttribute("name");
            // The name is split at the first dot. For example, "box.width" gives symbol_name "box"
            // and attribute_name "width", while "a.b.c" gives "a" and "b.c".
            int dotIndex = attrName.indexOf('.');
            if (dotIndex == -1)
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "Invalid attribute reference format: dot missing in: "
                  + attrName);
            }
            String symName = attrName.substring(0, dotIndex);
            attrName = attrName.substring(dotIndex + 1);
            curElement.setAttribute("symbol_name", symName);
            curElement.setAttribute("attribute_name", attrName);

            // Lookup order is input, output, new terminal, then existential. Names are unique
            // across these maps, so at most one of them can match.
            SymbolDefinition sDef = (SymbolDefinition)inputSymbols.get(symName);
            if (sDef == null)
               sDef = (SymbolDefinition)outputSymbols.get(symName);
            if (sDef == null)
               sDef = (SymbolDefinition)newTerminalSymbols.get(symName);
            if (sDef == null)
               sDef = (SymbolDefinition)existentialSymbols.get(symName);
            if (sDef == null)
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "Symbol name not defined for this transformation: " + symName);
            }
            Attribute tempAttr = sDef.getAttribute(attrName);
            if (tempAttr == null)
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "Attribute '" + attrName + "' not defined for symbol '" + symName + "'");
            }
            // A <Variable> becomes a solver variable, so its attribute's data type must be
            // ConstraintVariable.
            if (curElement.getTagName().equals("Variable")
               && !tempAttr.getDataType().equals("ConstraintVariable"))
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "<Variable> element refers to an attribute which is not a constraint variable");
            }
            // These annotations let later code find the SymbolDefinition and return type without
            // resolving the name again.
            curElement.setAttribute("symbol_type", sDef.getName());
            curElement.setAttribute("attribute_datatype", tempAttr.getDataType());
         }
         // Recursion covers every element, including the ones just annotated, so nested references
         // inside expressions are handled too.
         parseAttributeStrings(curElement);
      }
   }

   /**
    * Checks that each AttributeValue and Variable refers to an input symbol or to an existential
    * symbol in scope. existentialMap is the current scope; it is mutated while the walk descends
    * and restored as it returns.
    */
   private void checkVariables(Element xmlElement, Map existentialMap)
   {
      NodeList childNodes = xmlElement.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
            continue;

         Element curElement = (Element)childNodes.item(i);
         if (curElement.getTagName().equals("Exists")
            || curElement.getTagName().equals("NotExists"))
         {
            // The Symbol of an Exists or NotExists enters scope before that element's children are
            // checked and leaves after them. For example, two sibling Exists blocks each see only
            // their own symbol, while a nested Exists sees both its own and its ancestor's.
            Element symbolElement = getChildElement(curElement, "Symbol");
            SymbolDefinition sDef = getSymbolDefinition(symbolElement.getAttribute("type"));
            existentialMap.put(symbolElement.getAttribute("name"), sDef);
         }
         if (curElement.getTagName().equals("AttributeValue")
            || curElement.getTagName().equals("Variable"))
         {
            String symName = curElement.getAttribute("symbol_name");
            // Reads symbol_name, so parseAttributeStrings must have run first.
            if (!inputSymbols.containsKey(symName)
               && !existentialMap.containsKey(symName))
            {
               Error.die(this, curElement.getAttribute("_line_number_"),
                  "Invalid symbol name for this part of the transformation: " + symName);
            }
         }
         checkVariables(curElement, existentialMap);

         // Removing the name after the recursion closes the scope for the remaining siblings.
         if (curElement.getTagName().equals("Exists")
            || curElement.getTagName().equals("NotExists"))
         {
            String symName = getChildElement(curElement, "Symbol").getAttribute("name");
            existentialMap.remove(symName);
         }
      }
   }

   /**
    * Each <NewTerminalSymbol> must have exactly one child node per attribute of its type. For
    * example, a type with three attributes needs three children. The rule generator later pairs
    * the children with getAllAttributes() by position.
    */
   private void checkNewTerminalSymbols()
   {
      NodeList newTermSymbolList = ruleElement.getElementsByTagName("NewTerminalSymbol");
      for (int i = 0; i < newTermSymbolList.getLength(); i++)
      {
         Element newTermSymbol = (Element)newTermSymbolList.item(i);
         String symbolName = newTermSymbol.getAttribute("name");
         SymbolDefinition symDef = (SymbolDefinition)newTerminalSymbols.get(symbolName);
         // Child nodes of every type are counted, not only elements.
         if (newTermSymbol.getChildNodes().getLength() != symDef.getAllAttributes().size())
         {
            Error.die(this, newTermSymbol.getAttribute("_line_number_"),
               "Expected " + symDef.getAllAttributes().size()
               + " attributes to be specified for New Terminal Symbol: " + symbolName);
         }
      }

   }

   /**
    * Walks the actions in document order and checks that each one uses only symbols that already
    * exist at that point. New terminals and GetSymbol labels become usable only after the action
    * that produces them.
    */
   private void checkOutputsInOrder()
   {
      Element actionsElement = getChildElement(ruleElement, "ApplyActions");
      if (actionsElement == null)
         return;

      // The scope starts from referable existentials. Inputs are reached through inputSymbols
      // directly, both in checkVariables and in symbolNameMatchesSymbolType. Copying the map keeps
      // the inherited one unchanged as entries are added.
      Map allAvailableSymbols = new HashMap(referableExistentialSymbols);
      NodeList actionsChildNodes = actionsElement.getChildNodes();
      for (int i = 0; i < actionsChildNodes.getLength(); i++)
      {
         Element child = (Element)actionsChildNodes.item(i);
         // The check runs before the child's own symbols are added. A NewTerminalSymbol's initial
         // values therefore cannot refer to itself, and no action can use a label produced by a
         // later one.
         checkVariables(child, allAvailableSymbols);
         if (child.getTagName().equals("NewTerminalSymbol"))
         {
            String symbolName = child.getAttribute("name");
            allAvailableSymbols.put(symbolName, newTerminalSymbols.get(symbolName));
         }

         else if (child.getTagName().equals("ApplyProduction"))
         {
            ProductionDefinition production = getProduction(child.getAttribute("name"));
            NodeList prodChildElements = child.getChildNodes();
            for (int j = 0; j < prodChildElements.getLength(); j++)
            {
               Element prodChild = (Element)prodChildElements.item(j);
               if (prodChild.getTagName().equals("SetSymbol"))
               {
                  // A SetSymbol feeds one of the production's input or referable existential
                  // symbols. Its "name" must be one of those, and its "use" names a symbol of this
                  // transformation.
                  if (!production.getInputSymbols().containsKey(prodChild.getAttribute("name"))
                     && !production.getReferableExistentialSymbols().containsKey(prodChild.getAttribute("name")))
                  {
                     Error.die(this, prodChild.getAttribute("_line_number_"),
                        "<SetSymbol> refers to an input or existential symbol "
                        + "whose name is not defined in the production: "
                        + prodChild.getAttribute("name"));
                  }

                  SymbolDefinition inputDef = (SymbolDefinition)production.getInputSymbols().get(prodChild.getAttribute("name"));
                  if (inputDef == null)
                     inputDef = (SymbolDefinition)production.getReferableExistentialSymbols().get(prodChild.getAttribute("name"));
                  // The used symbol's type must equal the production symbol's type or extend it.
                  if (!symbolNameMatchesSymbolType(prodChild.getAttribute("use"),
                     inputDef.getName(), allAvailableSymbols))
                  {
                     Error.die(this, prodChild.getAttribute("_line_number_"),
                        "<SetSymbol> tries to use a symbol that is not of the"
                        + " correct type: " + prodChild.getAttribute("use"));
                  }
               }

               else if (prodChild.getTagName().equals("GetSymbol"))
               {
                  // The label becomes available to the actions that follow, and to later children
                  // of this same ApplyProduction.
                  allAvailableSymbols.put(prodChild.getAttribute("label"),
                     production.getOutputSymbols().get(prodChild.getAttribute("name")));
               }
            }
         }
      }
   }

   /**
    * Resolves symbolName in inputSymbols, then in allAvailableSymbols, and walks the extends chain
    * looking for symbolTypeName. Example: with B extends A and A extending nothing, a symbol of
    * type B matches "A" after one step. It fails for "C" once A's empty extends name is reached.
    * An unknown name returns false.
    */
   private boolean symbolNameMatchesSymbolType(String symbolName, String symbolTypeName, Map allAvailableSymbols)
   {
      SymbolDefinition currentDef = (SymbolDefinition)inputSymbols.get(symbolName);
      if (currentDef == null)
         currentDef = (SymbolDefinition)allAvailableSymbols.get(symbolName);
      if (currentDef == null)
         return false;

      if (currentDef.getName().equals(symbolTypeName))
         return true;
      do
      {
         if (currentDef.getExtendsName().equals(""))
            return false;
         currentDef = getSymbolDefinition(currentDef.getExtendsName());
      } while (!currentDef.getName().equals(symbolTypeName));
      return true;
   }

   /**
    * Variables in the constraints added after the rewrite may refer only to symbols that exist
    * after it: outputs, referable existentials and new terminals. Input symbols are excluded here.
    */
   private void checkSolverConstraintDependencies()
   {
      Element addConstraintsElement = getChildElement(ruleElement, "AddSolverConstraints");
      if (addConstraintsElement == null)
         return;
      NodeList variableElements = addConstraintsElement.getElementsByTagName("Variable");
      for (int i = 0; i < variableElements.getLength(); i++)
      {
         Element curVariable = (Element)variableElements.item(i);
         String symName = curVariable.getAttribute("symbol_name");
         if (!outputSymbols.containsKey(symName)
            && !referableExistentialSymbols.containsKey(symName)
            && !newTerminalSymbols.containsKey(symName))
         {
            Error.die(this, curVariable.getAttribute("_line_number_"),
               "Invalid symbol name for this part of the transformation: " + symName);
         }
      }
   }

   /**
    * Writes TransformationRecord<number>.java. For each symbol name in the input, existential, new
    * terminal and output maps, it emits a private field "_<name>" with get_/set_ accessors, and it
    * emits fields for the solver constraints. The duplicate-name checks in the constructor keep
    * these field names distinct.
    */
   public void createTransformationRecordClass()
   {
      // Null assignments are collected while the fields are printed, and emitted later as the body
      // of the generated constructor.
      String initializeCode = "";
      PrintWriter out = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + "TransformationRecord" + number + ".java");
      out.println("");
      out.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
      out.println("");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;");
      out.println("");
      out.println("class TransformationRecord" + number + " implements TransformationRecord {");
      out.println("");

      Iterator iter = inputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)inputSymbols.get(symbolName);
         out.println("\tprivate " + def.getName() + " _" + symbolName + ";");
         initializeCode += "\t\t_" + symbolName + " = null;\n";
      }

      iter = existentialSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)existentialSymbols.get(symbolName);
         out.println("\tprivate " + def.getName() + " _" + symbolName + ";");
         initializeCode += "\t\t_" + symbolName + " = null;\n";
      }

      iter = newTerminalSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)newTerminalSymbols.get(symbolName);
         out.println("\tprivate " + def.getName() + " _" + symbolName + ";");
         initializeCode += "\t\t_" + symbolName + " = null;\n";
      }

      iter = outputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)outputSymbols.get(symbolName);
         out.println("\tprivate " + def.getName() + " _" + symbolName + ";");
         initializeCode += "\t\t_" + symbolName + " = null;\n";
      }

      // One field per SolverConstraint in the main set, named from the label that labelConstraints
      // assigned.
      if (mainConstraintSetElement != null)
      {
         NodeList solverConstraintList = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element curSolverConstraint = (Element)solverConstraintList.item(i);
            out.println("\tprivate Constraint constraint" + curSolverConstraint.getAttribute("label") + ";");
         }
      }

      // Added constraints are numbered 1..k in document order. createTransformationRuleClass
      // numbers them the same way when it calls setAddConstraint<i>, so both loops must keep the
      // same order.
      Element addConstraintsElement = getChildElement(ruleElement, "AddSolverConstraints");
      if (addConstraintsElement != null)
      {
         NodeList solverConstraintList = addConstraintsElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element curSolverConstraint = (Element)solverConstraintList.item(i);
            out.println("\tprivate Constraint addConstraint" + (i + 1) + ";");
         }
      }

      // The generated constructor sets every symbol field to null.
      out.println("");
      out.println("\tpublic TransformationRecord" + number + "()");
      out.println("\t{");
      out.print(initializeCode);
      out.println("\t}");

      iter = inputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)inputSymbols.get(symbolName);
         out.println("");
         out.println("\tpublic " + def.getName() + " get_" + symbolName + "()");
         out.println("\t{");
         out.println("\t\treturn _" + symbolName + ";");
         out.println("\t}");
         out.println("");
         out.println("\tpublic void set_" + symbolName + "(" + def.getName() + " value)");
         out.println("\t{");
         out.println("\t\t_" + symbolName + " = value;");
         out.println("\t}");
      }

      iter = existentialSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)existentialSymbols.get(symbolName);
         out.println("");
         out.println("\tpublic " + def.getName() + " get_" + symbolName + "()");
         out.println("\t{");
         out.println("\t\treturn _" + symbolName + ";");
         out.println("\t}");
         out.println("");
         out.println("\tpublic void set_" + symbolName + "(" + def.getName() + " value)");
         out.println("\t{");
         out.println("\t\t_" + symbolName + " = value;");
         out.println("\t}");
      }

      iter = newTerminalSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)newTerminalSymbols.get(symbolName);
         out.println("");
         out.println("\tpublic " + def.getName() + " get_" + symbolName + "()");
         out.println("\t{");
         out.println("\t\treturn _" + symbolName + ";");
         out.println("\t}");
         out.println("");
         out.println("\tpublic void set_" + symbolName + "(" + def.getName() + " value)");
         out.println("\t{");
         out.println("\t\t_" + symbolName + " = value;");
         out.println("\t}");
      }

      iter = outputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)outputSymbols.get(symbolName);
         out.println("");
         out.println("\tpublic " + def.getName() + " get_" + symbolName + "()");
         out.println("\t{");
         out.println("\t\treturn _" + symbolName + ";");
         out.println("\t}");
         out.println("");
         out.println("\tpublic void set_" + symbolName + "(" + def.getName() + " value)");
         out.println("\t{");
         out.println("\t\t_" + symbolName + " = value;");
         out.println("\t}");
      }

      if (mainConstraintSetElement != null)
      {
         NodeList solverConstraintList = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element curSolverConstraint = (Element)solverConstraintList.item(i);
            out.println("");
            out.println("\tpublic Constraint getConstraint" + curSolverConstraint.getAttribute("label") + "()");
            out.println("\t{");
            out.println("\t\treturn constraint" + curSolverConstraint.getAttribute("label") + ";");
            out.println("\t}");
            out.println("");
            out.println("\tpublic void setConstraint" + curSolverConstraint.getAttribute("label") + "(Constraint c)");
            out.println("\t{");
            out.println("\t\tconstraint" + curSolverConstraint.getAttribute("label") + " = c;");
            out.println("\t}");
         }
      }

      if (addConstraintsElement != null)
      {
         NodeList solverConstraintList = addConstraintsElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element curSolverConstraint = (Element)solverConstraintList.item(i);
            out.println("");
            out.println("\tpublic Constraint getAddConstraint" + (i + 1) + "()");
            out.println("\t{");
            out.println("\t\treturn addConstraint" + (i + 1) + ";");
            out.println("\t}");
            out.println("");
            out.println("\tpublic void setAddConstraint" + (i + 1) + "(Constraint c)");
            out.println("\t{");
            out.println("\t\taddConstraint" + (i + 1) + " = c;");
            out.println("\t}");
         }
      }

      // The generated method adds the constraints in order and returns false at the first one the
      // interpreter rejects. solve() runs once, after all adds succeed, and only when k is greater
      // than 0.
      out.println("");
      out.println("\tpublic boolean addSolverConstraints(Interpreter interpreter)");
      out.println("\t{");
      if (addConstraintsElement != null)
      {
         NodeList solverConstraintList = addConstraintsElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            out.println("\t\tif (!interpreter.addConstraint(addConstraint" + (i + 1) + "))");
            out.println("\t\t\treturn false;");
         }
         if (solverConstraintList.getLength() > 0)
            out.println("\t\tinterpreter.solve();");
      }
      out.println("\t\treturn true;");
      out.println("\t}");

      // Mirrors addSolverConstraints: every added constraint is removed, then solve() runs once if
      // there were any.
      out.println("");
      out.println("\tpublic void removeSolverConstraints(Interpreter interpreter)");
      out.println("\t{");
      if (addConstraintsElement != null)
      {
         NodeList solverConstraintList = addConstraintsElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            out.println("\t\tinterpreter.removeConstraint(addConstraint" + (i + 1) + ");");
         }
         if (solverConstraintList.getLength() > 0)
            out.println("\t\tinterpreter.solve();");
      }
      out.println("\t}");

      out.println("}");
      out.println("");
      out.close();
   }

   /**
    * Writes TransformationRule<number>.java. evaluate searches the forest for a binding of every
    * input and referable existential symbol that satisfies the constraint set. apply removes the
    * inputs, runs the actions with undo enabled, and rolls back on failure. normalApply and
    * parallelApply combine the two. Helper methods for constraints, initial values and attribute
    * values follow.
    */
   public void createTransformationRuleClass(DependencyGraph depGraph)
   {
      PrintWriter out = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + "TransformationRule" + number + ".java");
      out.println("");
      out.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
      out.println("");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintExpression;");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;");
      out.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;");
      out.println("import java.util.Vector;");
      out.println("import java.util.LinkedList;");
      out.println("import java.util.List;");
      out.println("import java.util.Map;");
      out.println("import java.util.Set;");
      out.println("import java.util.HashSet;");
      out.println("import java.util.Iterator;");
      out.println("");
      out.println("class TransformationRule" + number + " implements BasicTransformationRule {");
      out.println("");
      out.println("\tprivate ParseForest forest;");
      out.println("\tprivate ConstraintSolver csolver;");

      // These are the symbols evaluate binds by search; non-referable existentials get no loop
      // here. HashMap iteration order decides the nesting order of the generated loops, and every
      // later loop over this map's keys follows that same order.
      Map allInputSymbols = new HashMap(inputSymbols);
      allInputSymbols.putAll(referableExistentialSymbols);
      // A set of definitions, so symbols of the same type share one list of all that type's nodes,
      // copied once from the grammar's SymbolNodeSets.
      Set inputSymbolTypes = new HashSet(allInputSymbols.values());
      Iterator iter = allInputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         out.println("\tprivate List _" + symbolName + "_list;");
         out.println("\tprivate int _" + symbolName + "_index;");
      }
      out.println("");
      out.println("\tpublic TransformationRule" + number + "(ParseForest f, ConstraintSolver cs)");
      out.println("\t{");
      out.println("\t\tforest = f;");
      out.println("\t\tcsolver = cs;");
      iter = inputSymbolTypes.iterator();
      while (iter.hasNext())
      {
         SymbolDefinition def = (SymbolDefinition)iter.next();
         out.println("\t\tList " + def.getName() + "_all_nodes_list = new Vector(((" +
            grammarName + "SymbolNodeSets) forest.getAllSymbolNodes()).get_" +
            def.getName() + "_set());");
      }

      iter = allInputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)allInputSymbols.get(symbolName);
         out.println("\t\t_" + symbolName + "_list = " + def.getName() + "_all_nodes_list;");
         out.println("\t\t_" + symbolName + "_index = 0;");
      }
      out.println("\t}");
      out.println("");
      // The generated constructor limits the search to the given candidates. Each key is a symbol
      // name whose value must be a Set of nodes, replacing that symbol's full list; any other
      // value throws IllegalArgumentException.
      out.println("\tpublic TransformationRule" + number + "(ParseForest f, ConstraintSolver cs, Map candidatesMap)");
      out.println("\t\tthrows IllegalArgumentException");
      out.println("\t{");
      out.println("\t\tthis(f, cs);");
      iter = allInputSymbols.keySet().iterator();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         out.println("\t\tif (candidatesMap.containsKey(\"" + symbolName + "\")) {");
         out.println("\t\t\tObject obj = candidatesMap.get(\"" + symbolName + "\");");
         out.println("\t\t\tif (!(obj instanceof Set))");
         out.println("\t\t\t\tthrow new IllegalArgumentException(\"Map entry for \\\"" +
            symbolName + "\\\" not a Set object\");");
         out.println("\t\t\t_" + symbolName + "_list = new Vector((Set) obj);");
         out.println("\t\t}");
      }
      out.println("\t}");
      out.println("");
      // The generated evaluate is a resumable nested search. Indexes live in fields and the for
      // loops have no initialiser, so each call continues from where the previous one returned.
      // The method returns null only when every combination is exhausted.
      out.println("\tpublic TransformationRecord evaluate()");
      out.println("\t{");
      out.println("\t\tSet usedSymbols = new HashSet();");
      out.println("\t\tTransformationRecord" + number + " record = new " +
         "TransformationRecord" + number + "();");
      out.println("");

      String curIndentation = "\t";
      String endBlockCode = "";
      String incSymbolName = "";

      iter = allInputSymbols.keySet().iterator();
      int count = 1;
      List prevInSymbols = new LinkedList();
      while (iter.hasNext())
      {
         String symbolName = (String)iter.next();
         SymbolDefinition def = (SymbolDefinition)allInputSymbols.get(symbolName);
         curIndentation = "\t";
         incSymbolName = "_" + symbolName + "_index";
         // Each symbol's loop is indented one tab deeper than the previous one; count also numbers
         // the local variables s1, s2, and so on.
         for (int i = 0; i < count; i++)
            curIndentation += "\t";
         out.println(curIndentation + "for (; _" + symbolName + "_index < _" + symbolName
            + "_list.size(); _" + symbolName + "_index++) {");
         out.println(curIndentation + "\t" + def.getName() + " s" + count + " = ("
            + def.getName() + ") ((SymbolNode) _" + symbolName + "_list.get(_"
            + symbolName + "_index)).getSymbol();");
         // Warns when one bound symbol's type could create the other's. In that case one match
         // could lie inside another's subtree, and apply removes subtrees.
         for (int i = 0; i < prevInSymbols.size(); i++)
         {
            SymbolDefinition prevInSymbolDef = (SymbolDefinition)prevInSymbols.get(i);
            if (depGraph.hasCreationRelationship(prevInSymbolDef, def))
            {
               Error.warn(this, "Transformation " + ruleName + ": symbol \"" + symbolName
                  + "\" could be in the subtree of another input or existential symbol");

            }
            if (depGraph.hasCreationRelationship(def, prevInSymbolDef))
            {
               Error.warn(this, "Transformation " + ruleName + ": symbol \"" + symbolName
                  + "\" could contain another existential or input symbol in its subtree");
            }
         }
         // usedSymbols stops one node from being bound to two names in the same record; a node
         // already in use skips to the next candidate.
         out.println(curIndentation + "\tif (!usedSymbols.add(s" + count + "))");
         out.println(curIndentation + "\t\tcontinue;");
         out.println(curIndentation + "\trecord.set_" + symbolName + "(s" + count + ");");
         out.println("");

         // The closing code is prepended, so the braces close innermost first. Each inner index
         // resets to 0 after its loop, so the next outer candidate scans the inner list from the
         // start.
         endBlockCode = curIndentation + "\tusedSymbols.remove(s" + count + ");\n" +
            curIndentation + "\trecord.set_" + symbolName + "(null);\n" +
            curIndentation + "}\n" +
            curIndentation + "_" + symbolName + "_index = 0;\n" +
            endBlockCode;
         count++;
         prevInSymbols.add(def);
      }

      // Solver constraints with no dependsOn are built inside the innermost loop, once all symbols
      // are bound and before the test, and stored in the record.
      if (mainConstraintSetElement != null)
      {
         NodeList solverConstraintList = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element solverConstraint = (Element)solverConstraintList.item(i);
            if (solverConstraint.getAttribute("dependsOn").equals(""))
            {
               printConstraintVariableArray(solverConstraint, curIndentation + "\t", out);
               String constraintExpression = Compiler.getTextContents(solverConstraint);
               // Without a constraintCompiler, the constraint is a constraintClass instance given
               // the expression text at run time. With one, a class per constraint is generated
               // instead: number 3 and label L give Constraint_T3__L, registered in
               // constraintClasses for createConstraintClasses.
               if (constraintCompiler == null)
               {
                  out.println(curIndentation + "\tConstraint c" + solverConstraint.getAttribute("label")
                     + " = new " + constraintClass + "();");
                  out.println(curIndentation + "\tc" + solverConstraint.getAttribute("label")
                     + ".initialize(\"" + constraintExpression + "\", cvArray"
                     + solverConstraint.getAttribute("label") + ");");
               }
               else
               {
                  String generatedClassName = "Constraint_T" + number + "__"
                     + solverConstraint.getAttribute("label");
                  constraintClasses.put(generatedClassName, constraintExpression);
                  out.println(curIndentation + "\tConstraint c" + solverConstraint.getAttribute("label")
                     + " = (Constraint) new " + generatedClassName + "(cvArray"
                     + solverConstraint.getAttribute("label") + ");");
               }
               out.println(curIndentation + "\trecord.setConstraint" + solverConstraint.getAttribute("label")
                  + "(c" + solverConstraint.getAttribute("label") + ");");
            }
         }
         out.println("");
      }

      // The match test ANDs evaluateConstraint<label>(record) over each direct child of the main
      // constraint set; printConstraintSet emits those methods below.
      if (mainConstraintSetElement != null)
      {
         NodeList constraintList = mainConstraintSetElement.getChildNodes();
         if (constraintList.getLength() != 0)
         {
            out.print(curIndentation + "\tif (");
            for (int i = 0; i < constraintList.getLength(); i++)
            {
               Element curConstraintSet = (Element)constraintList.item(i);
               if (i > 0)
                  out.print(" &&\n" + curIndentation + "\t\t");
               out.print("evaluateConstraint" + curConstraintSet.getAttribute("label")
                  + "(record)");
            }
            out.println(") {");
         }
         else
         {
            out.println(curIndentation + "\tif (true) {");
         }
      }
      else
      {
         out.println(curIndentation + "\tif (true) {");
      }
      out.println("");
      out.println(curIndentation + "\t\tLog.getLogger().info(\"Transformation Rule " +
         number + " (" + ruleName + ") successfully evaluated\");");
      // Advancing the innermost index before returning makes the next call move past this match.
      // Example: with symbols a outside and b inside, returning the pair a0,b1 leaves _b_index at
      // 2, so the next call resumes at a0,b2.
      if (!incSymbolName.equals(""))
         out.println(curIndentation + "\t\t" + incSymbolName + "++;");
      out.println(curIndentation + "\t\treturn record;");
      out.println(curIndentation + "\t}");
      out.print(endBlockCode);
      out.println("\t\treturn null;");

      out.println("\t}");
      out.println("");
      // The generated apply rewrites the forest for one record and reports whether every step
      // succeeded.
      out.println("\tpublic boolean apply(TransformationRecord rec)");
      out.println("\t{");
      out.println("\t\tTransformationRecord" + number + " record = (TransformationRecord"
         + number + ") rec;");
      out.println("\t\tboolean tempACS = false;");
      // The current undo setting and undo position are saved, so that a failed apply can be rolled
      // back to this point and the setting restored either way.
      out.println("\t\tboolean tempUE = forest.getInterpreter().isUndoEnabled();");
      out.println("\t\tforest.getInterpreter().enableUndo();");
      out.println("\t\tint undoIndex = forest.getInterpreter().getUndoIndex();");
      out.println("\t\tboolean success = true;");
      out.println("");

      Element actionsElement = getChildElement(ruleElement, "ApplyActions");
      int index = 0;

      // Inputs are removed before any action, in document order.
      iter = inputSymbolsInOrder.iterator();
      while (iter.hasNext())
      {
         String inSymName = (String)iter.next();
         out.println("\t\tforest.removeSubTree(record.get_" + inSymName + "());");
      }

      NodeList actionsChildNodes = actionsElement.getChildNodes();
      // First pass: finds each run of consecutive SetAttribute actions and, when any attribute in
      // the run is a constraint variable, marks the run's first element isBlockStart and its last
      // isBlockEnd. Example: SetAttribute x.width (constraint variable) followed by SetAttribute
      // x.label marks the first as start and the second as end.
      int state = 0;
      boolean containsConstraints = false;
      Element firstSetAttribute = null;
      for (int i = 0; i < actionsChildNodes.getLength(); i++)
      {
         Element child = (Element)actionsChildNodes.item(i);
         if (child.getTagName().equals("SetAttribute"))
         {
            switch (state)
            {
               // Case 0 falls through into case 1 on purpose, so the first SetAttribute of a run
               // is also checked as a run member. A run of one element gets both marks.
               case 0: //Initial state
                  state = 1;
                  containsConstraints = false;
                  firstSetAttribute = child;
               case 1: //In SetAttributes state
                  SymbolDefinition symDef = getSymbolDefinition(child.getAttribute("symbol_type"));
                  if (symDef.getAttribute(child.getAttribute("attribute_name")).isConstraintVariable())
                     containsConstraints = true;
                  // The run ends at the next non-SetAttribute action or at the end of the action
                  // list.
                  if (i < actionsChildNodes.getLength() - 1)
                  {
                     Element nextChild = (Element)actionsChildNodes.item(i + 1);
                     if (!nextChild.getTagName().equals("SetAttribute"))
                     {
                        state = 0;
                        if (containsConstraints)
                        {
                           firstSetAttribute.setAttribute("isBlockStart", "true");
                           child.setAttribute("isBlockEnd", "true");
                        }
                     }
                  }
                  else
                  {
                     state = 0;
                     if (containsConstraints)
                     {
                        firstSetAttribute.setAttribute("isBlockStart", "true");
                        child.setAttribute("isBlockEnd", "true");
                     }
                  }
                  break;
            }
         }
      }

      // Second pass: each action becomes its own if (success) block followed by checkForest(), so
      // the first failure skips all later actions.
      for (int i = 0; i < actionsChildNodes.getLength(); i++)
      {
         Element child = (Element)actionsChildNodes.item(i);
         out.println("\t\tif (success) {");

         if (child.getTagName().equals("NewTerminalSymbol"))
         {
            String nSymName = child.getAttribute("name");
            SymbolDefinition symDef = (SymbolDefinition)newTerminalSymbols.get(nSymName);
            String createStmt;
            // A symbol with a drawable class is constructed as that class but declared as the
            // symbol type.
            if (symDef.getDrawableClass().equals(""))
            {
               createStmt = "\t\t\t" + symDef.getName() + " _" + nSymName + " = new "
                  + symDef.getName() + "(";
            }
            else
            {
               createStmt = "\t\t\t" + symDef.getName() + " _" + nSymName + " = new "
                  + symDef.getDrawableClass() + "(";
            }
            // Constructor arguments call initial_<name>_<attr>(record), one per attribute in
            // getAllAttributes order; these methods are generated near the end of this method.
            Iterator attrIter = symDef.getAllAttributes().iterator();
            index = 0;
            while (attrIter.hasNext())
            {
               if (index > 0)
                  createStmt += ",\n\t\t\t";
               Attribute attr = (Attribute)attrIter.next();
               createStmt += "initial_" + nSymName + "_" + attr.getName() + "(record)";
               index++;
            }
            out.println(createStmt + ");");
            out.println("\t\t\trecord.set_" + nSymName + "(_" + nSymName + ");");
            out.println("\t\t\tsuccess = forest.addTerminalSymbol(_" + nSymName + ");");
         }

         else if (child.getTagName().equals("ApplyProduction"))
         {
            // Each SetSymbol adds the used symbol's node to a candidate set for the production
            // symbol it names. Repeated names share one set, declared only once, so a production
            // symbol can receive several candidates.
            Set prodSymbolNameSet = new HashSet();
            NodeList prodChildNodes = child.getChildNodes();
            for (int j = 0; j < prodChildNodes.getLength(); j++)
            {
               Element prodChild = (Element)prodChildNodes.item(j);
               if (prodChild.getTagName().equals("SetSymbol"))
               {
                  if (!prodSymbolNameSet.contains(prodChild.getAttribute("name")))
                  {
                     out.println("\t\t\tSet p" + i + "_" + prodChild.getAttribute("name")
                        + "_candidates = new HashSet();");
                     prodSymbolNameSet.add(prodChild.getAttribute("name"));
                  }
                  out.println("\t\t\tp" + i + "_" + prodChild.getAttribute("name")
                     + "_candidates.add(record.get_" + prodChild.getAttribute("use")
                     + "().getSymbolNode());");
               }
            }

            // The generated call passes forest, csolver, then one argument per production input
            // symbol and per referable existential symbol, in the iteration order of those maps.
            // The argument is the candidate set when a SetSymbol named that symbol, and null
            // otherwise.
            ProductionDefinition production = getProduction(child.getAttribute("name"));
            String invocation = "\t\t\tProductionRecord" + production.getNumber()
               + " p" + i + "_record = ProductionRule" + production.getNumber()
               + ".evaluate(forest,\n\t\t\t\tcsolver";
            Iterator symbolIter = production.getInputSymbols().keySet().iterator();
            while (symbolIter.hasNext())
            {
               String symbolName = (String)symbolIter.next();
               if (prodSymbolNameSet.contains(symbolName))
                  invocation += ", p" + i + "_" + symbolName + "_candidates";
               else
                  invocation += ", null";
            }
            symbolIter = production.getReferableExistentialSymbols().keySet().iterator();
            while (symbolIter.hasNext())
            {
               String symbolName = (String)symbolIter.next();
               if (prodSymbolNameSet.contains(symbolName))
                  invocation += ", p" + i + "_" + symbolName + "_candidates";
               else
                  invocation += ", null";
            }
            out.println(invocation + ");");
            // A null production record makes the action fail. Otherwise each GetSymbol copies the
            // named output into this record under its label.
            out.println("\t\t\tif (p" + i + "_record == null)");
            out.println("\t\t\t\tsuccess = false;");
            if (child.getElementsByTagName("GetSymbol").getLength() > 0)
            {
               out.println("\t\t\telse {");
               for (int j = 0; j < prodChildNodes.getLength(); j++)
               {
                  Element prodChild = (Element)prodChildNodes.item(j);
                  if (prodChild.getTagName().equals("GetSymbol"))
                  {
                     out.println("\t\t\t\trecord.set_" + prodChild.getAttribute("label") +
                        "(p" + i + "_record.get_" + prodChild.getAttribute("name") + "());");
                  }
               }
               out.println("\t\t\t}");
            }
         }

         else if (child.getTagName().equals("SetAttribute"))
         {
            // Automatic solving is switched off for the whole run, so constraint variables set one
            // after another are solved once, at the run's end, by resolve().
            if (child.getAttribute("isBlockStart").equals("true"))
            {
               out.println("\t\t\ttempACS = forest.getInterpreter().isAutoConstraintSolvingOn();");
               out.println("\t\t\tforest.getInterpreter().setAutoConstraintSolving(false);");
            }
            out.println("\t\t\trecord.get_" + child.getAttribute("symbol_name") + "().set_"
               + child.getAttribute("attribute_name") + "(valueOf_" + child.getAttribute("symbol_name") + "_"
               + child.getAttribute("attribute_name") + "(record));");
            if (child.getAttribute("isBlockEnd").equals("true"))
            {
               out.println("\t\t\tforest.getInterpreter().setAutoConstraintSolving(tempACS);");
               out.println("\t\t\tforest.getInterpreter().resolve();");
            }
         }

         // checkForest runs after each successful-so-far action, inside its success block.
         out.println("\t\t\tforest.getInterpreter().checkForest();");
         out.println("\t\t}");
      }

      // Constraints added after the rewrite are relabelled Add1..Addk, built, stored with
      // setAddConstraint<i>, and submitted together through the record's addSolverConstraints.
      Element addConstraintsElement = getChildElement(ruleElement, "AddSolverConstraints");
      if (addConstraintsElement != null)
      {
         NodeList solverConstraintList = addConstraintsElement.getElementsByTagName("SolverConstraint");
         if (solverConstraintList.getLength() > 0)
            out.println("\t\tif (success) {");
         for (int i = 0; i < solverConstraintList.getLength(); i++)
         {
            Element solverConstraint = (Element)solverConstraintList.item(i);
            // Labels "Add1", "Add2", ... keep each added constraint's names apart from the others'.
            solverConstraint.setAttribute("label", "Add" + (i + 1));
            if (solverConstraint.getAttribute("dependsOn").equals(""))
            {
               // The "\t" prefix is passed to printConstraintVariableArray for these declarations,
               // which sit inside the success block.
               printConstraintVariableArray(solverConstraint, "\t", out);
               String constraintExpression = Compiler.getTextContents(solverConstraint);
               if (constraintCompiler == null)
               {
                  out.println("\t\t\tConstraint c" + solverConstraint.getAttribute("label")
                     + " = new " + constraintClass + "();");
                  out.println("\t\t\tc" + solverConstraint.getAttribute("label")
                     + ".initialize(\"" + constraintExpression + "\", cvArray"
                     + solverConstraint.getAttribute("label") + ");");
               }
               else
               {
                  String generatedClassName = "Constraint_T" + number + "__"
                     + solverConstraint.getAttribute("label");
                  constraintClasses.put(generatedClassName, constraintExpression);
                  out.println("\t\t\tConstraint c" + solverConstraint.getAttribute("label")
                     + " = (Constraint) new " + generatedClassName + "(cvArray"
                     + solverConstraint.getAttribute("label") + ");");
               }
               out.println("\t\t\trecord.setAddConstraint" + (i + 1)
                  + "(c" + solverConstraint.getAttribute("label") + ");");
            }
         }
         if (solverConstraintList.getLength() > 0)
         {
            out.println("\t\t\tif (!record.addSolverConstraints(forest.getInterpreter()))");
            out.println("\t\t\t\tsuccess = false;");
            out.println("\t\t}");
         }
      }

      // On success the undo log is kept, and undo is switched back off only if it was off before
      // apply.
      out.println("\t\tif (success) {");
      out.println("\t\t\tif (!tempUE)");
      out.println("\t\t\t\tforest.getInterpreter().disableUndo();");
      out.println("\t\t\tLog.getLogger().info(\"Transformation Rule " + number + " (" +
         ruleName + ") successfully applied\");");
      out.println("\t\t\treturn true;");
      out.println("\t\t}");
      // On failure, every change since undoIndex is undone, including input removals, before the
      // undo setting is restored.
      out.println("\t\tforest.getInterpreter().undoActions(undoIndex);");
      out.println("\t\tif (!tempUE)");
      out.println("\t\t\tforest.getInterpreter().disableUndo();");
      out.println("\t\tLog.getLogger().info(\"Transformation Rule " + number + " (" +
         ruleName + ") could NOT be successfully applied\");");
      out.println("\t\treturn false;");
      out.println("\t}");


      out.println("");
      // The generated method applies the first evaluated record that succeeds and returns false
      // when records run out.
      out.println("\tpublic boolean normalApply()");
      out.println("\t{");
      out.println("\t\tTransformationRecord record = evaluate();");
      // With no input or referable existential symbols, evaluate has no loops and returns a record
      // on every call that passes the constraints, and null when they fail. Looping until null
      // could then never end, so apply is tried just once, on a record.
      if (allInputSymbols.isEmpty())
      {
         out.println("\t\treturn (record != null) && apply(record);");
      }
      else
      {
         out.println("\t\twhile (record != null) {");
         out.println("\t\t\tif (apply(record))");
         out.println("\t\t\t\treturn true;");
         out.println("\t\t\trecord = evaluate();");
         out.println("\t\t}");
         out.println("\t\treturn false;");
      }
      out.println("\t}");


      out.println("");
      // All records are gathered before any apply, so every match is found in the forest as it
      // stood before the first rewrite. The method returns true if at least one apply succeeds.
      // With no bound symbols, it makes the same single attempt as normalApply.
      out.println("\tpublic boolean parallelApply()");
      out.println("\t{");
      out.println("\t\tTransformationRecord record = evaluate();");
      if (allInputSymbols.isEmpty())
      {
         out.println("\t\treturn (record != null) && apply(record);");
      }
      else
      {
         out.println("\t\tboolean success = false;");
         out.println("\t\tList recordList = new LinkedList();");
         out.println("\t\twhile (record != null) {");
         out.println("\t\t\trecordList.add(record);");
         out.println("\t\t\trecord = evaluate();");
         out.println("\t\t}");
         out.println("\t\tIterator iter = recordList.iterator();");
         out.println("\t\twhile (iter.hasNext()) {");
         out.println("\t\t\trecord = (TransformationRecord) iter.next();");
         out.println("\t\t\tif (apply(record))");
         out.println("\t\t\t\tsuccess = true;");
         out.println("\t\t}");
         out.println("\t\treturn success;");
      }
      out.println("\t}");

      // The main set is printed first, then every set queued in constraintSets, until that list is
      // empty.
      printConstraintSet(mainConstraintSetElement, out);
      while (!constraintSets.isEmpty())
      {
         try
         {
            printConstraintSet((Element)constraintSets.removeFirst(), out);
         }
         catch (java.util.NoSuchElementException ex)
         {
         }
      }

      // One initial_<name>_<attr> method per attribute of each new terminal, pairing the j-th
      // child element with the j-th attribute; checkNewTerminalSymbols guarantees equal counts.
      // Constraint variables are returned as double, and other attributes as their declared data
      // type.
      NodeList newTermSymbolList = ruleElement.getElementsByTagName("NewTerminalSymbol");
      for (int i = 0; i < newTermSymbolList.getLength(); i++)
      {
         Element newTermSymbol = (Element)newTermSymbolList.item(i);
         SymbolDefinition symDef = (SymbolDefinition)newTerminalSymbols.get(newTermSymbol.getAttribute("name"));
         NodeList symAttrElements = newTermSymbol.getChildNodes();
         Iterator attrIter = symDef.getAllAttributes().iterator();
         for (int j = 0; j < symAttrElements.getLength(); j++)
         {
            Element symAttrElement = (Element)symAttrElements.item(j);
            Attribute attr = (Attribute)attrIter.next();
            out.println("");
            out.println("\tpublic " + (attr.isConstraintVariable() ? "double" : attr.getDataType()) +
               " initial_" + newTermSymbol.getAttribute("name") + "_" +
               attr.getName() + "(TransformationRecord" + number +
               " record)");
            out.println("\t{");
            out.println("\t\treturn " + printArgument(symAttrElement) + ";");
            out.println("\t}");
         }
      }

      // One valueOf_<symbol>_<attribute> method per SetAttribute anywhere in the rule. Example:
      // box.width gives valueOf_box_width. The symbol is looked up in the output, input, new
      // terminal and referable existential maps in that order.
      NodeList setAttrElementList = ruleElement.getElementsByTagName("SetAttribute");
      for (int i = 0; i < setAttrElementList.getLength(); i++)
      {
         Element setAttrElement = (Element)setAttrElementList.item(i);
         SymbolDefinition symDef = null;
         symDef = (SymbolDefinition)outputSymbols.get(setAttrElement.getAttribute("symbol_name"));
         if (symDef == null)
            symDef = (SymbolDefinition)inputSymbols.get(setAttrElement.getAttribute("symbol_name"));
         if (symDef == null)
            symDef = (SymbolDefinition)newTerminalSymbols.get(setAttrElement.getAttribute("symbol_name"));
         if (symDef == null)
            symDef = (SymbolDefinition)referableExistentialSymbols.get(setAttrElement.getAttribute("symbol_name"));
         Attribute attr = symDef.getAttribute(setAttrElement.getAttribute("attribute_name"));
         // The SetAttribute's first child node is its value expression; a ConstraintExpression
         // there stops compilation.
         Element exprElement = (Element)setAttrElement.getChildNodes().item(0);
         String methodName = setAttrElement.getAttribute("symbol_name") + "_"
            + setAttrElement.getAttribute("attribute_name");

         out.println("");
         out.println("\tpublic " + (attr.isConstraintVariable() ? "double" : attr.getDataType()) +
            " valueOf_" + methodName + "(TransformationRecord" + number + " record)");
         out.println("\t{");
         if (exprElement.getTagName().equals("ConstraintExpression"))
            Error.die(this, exprElement.getAttribute("_line_number_"),
               "Cannot use a <ConstraintExpression> with a <SetAttribute> element in a transformation");
         else
            out.println("\t\treturn " + printArgument(exprElement) + ";");
         out.println("\t}");
      }

      out.println("}");
      out.println("");
      out.close();

      // Runs after both constraint loops have registered their generated class names in
      // constraintClasses.
      createConstraintClasses();
   }

}
