/*
 * Holds one grammar rule read from a DOM element and turns its constraint tree into Java source
 * text. The DOM helpers run first: they label constraints, mark constraints inside Exists and
 * NotExists blocks as depending on the retrieved symbol, move the constraints of referable
 * existential symbols into the main constraint set, and store call code for FunctionValue elements
 * in a "code" attribute. The print methods then write evaluateConstraint methods and existential
 * search loops to a PrintWriter. They read the "label", "dependsOn" and "code" attributes left by
 * those steps, so they must run after them. Solver constraints met while printing are recorded in
 * constraintClasses, and createConstraintClasses later writes one source file for each entry
 * through the constraint compiler.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintCompiler;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class RuleDefinition
{
	/**
	 * Chooses the generated method form. True gives static methods taking ProductionRecord plus
	 * the number and a ParseForest; false gives instance methods taking TransformationRecord plus
	 * the number. It also supplies the P or T in generated constraint class names.
	 */
	private boolean isProduction;
	/**
	 * Appended to generated type and class names; for example, number 3 in a production gives
	 * ProductionRecord3 and class names starting Constraint_P3__.
	 */
	protected int number;
	protected String ruleName;
	protected String grammarName;
	/**
	 * Holds SymbolDefinition objects, searched by name in getSymbolDefinition.
	 */
	protected List symbolDefinitionList;
	protected String constraintClass;
	protected String constraintExpressionClass;
	protected ConstraintCompiler constraintCompiler;
	protected Element ruleElement;
	/**
	 * Not set by the constructor. relocateReferableSymbolConstraints and printExists check it for
	 * null, but labelConstraintExistsDependencies reads it directly, so it must be set before that
	 * call.
	 */
	protected Element mainConstraintSetElement;

	/**
	 * Maps a symbol name to its SymbolDefinition; printExists compares each definition's name with
	 * an Exists symbol's type. existentialSymbols is used the same way.
	 */
	protected Map inputSymbols;
	protected Map outputSymbols;
	protected Map existentialSymbols;
	/**
	 * Only key presence is read, by relocateReferableSymbolConstraints.
	 */
	protected Map referableExistentialSymbols;
	protected Map positiveExistentialSymbols;
	protected Map negativeExistentialSymbols;
	/**
	 * Maps each Symbol element's name to the label passed down to it by labelConstraints.
	 */
	protected Map existentialConstraintLabels;
	/**
	 * Collects each Exists or NotExists ConstraintSet whose check printExists has printed.
	 */
	protected LinkedList constraintSets;

	/**
	 * Maps a generated constraint class name to its expression text; it is filled only when
	 * constraintCompiler is non-null.
	 */
	protected Map constraintClasses;
	/**
	 * Written out by the second loop of createConstraintClasses.
	 */
	protected Map constraintExpressionClasses;

	public RuleDefinition(
		boolean isProduction,
		int number,
		String grammarName,
		Element ruleElement,
		List symbolDefinitionList,
		String constraintClass,
		String constraintExpressionClass,
		ConstraintCompiler constraintCompiler)
	{
		this.isProduction = isProduction;
		this.number = number;
		// DOM getAttribute returns an empty string when the attribute is absent.
		this.ruleName = ruleElement.getAttribute("name");
		this.grammarName = grammarName;
		this.symbolDefinitionList = symbolDefinitionList;
		this.ruleElement = ruleElement;
		this.constraintClass = constraintClass;
		this.constraintExpressionClass = constraintExpressionClass;
		this.constraintCompiler = constraintCompiler;

		inputSymbols = new HashMap();
		outputSymbols = new HashMap();
		existentialSymbols = new HashMap();
		referableExistentialSymbols = new HashMap();
		positiveExistentialSymbols = new HashMap();
		negativeExistentialSymbols = new HashMap();
		existentialConstraintLabels = new HashMap();
		constraintSets = new LinkedList();

		constraintClasses = new HashMap();
		constraintExpressionClasses = new HashMap();
	}

	/**
	* Returns the first child element in an element with a specified name.
	*/
	protected Element getChildElement(Element parent, String elementName)
	{
		// Only direct children are searched, and the first whose node name matches wins; null
		// means no match.
		NodeList children = parent.getChildNodes();
		for (int i=0; i < children.getLength(); i++)
			if (children.item(i).getNodeName().equals(elementName))
				return (Element)children.item(i);
		return null;
	}

	protected SymbolDefinition getSymbolDefinition(String symbolName)
	{
		// A linear search in list order, so the first definition wins when names repeat; null when
		// none matches.
		for (int i=0; i < symbolDefinitionList.size(); i++)
		{
			SymbolDefinition symbolDefn = (SymbolDefinition)symbolDefinitionList.get(i);
			if (symbolDefn.getName().equals(symbolName))
				return symbolDefn;
		}
		return null;
	}	

	/**
	* Assigns labels to each constraint inside the root element given.
	* Labels consist of the label for the parent ConstraintSet if it
	* exists followed by this constraints index in the current ConstraintSet.
	*/
	protected void labelConstraints(Element root, String parentConstraintSetLabel)
	{
		String currentConstraintSetLabel = "";
		// Counts only element children of this root, so text nodes do not shift the numbering.
		int childConstraintSetCount = 1;

		NodeList children = root.getChildNodes();
		for (int i=0; i < children.getLength(); i++)
		if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
		{
			Element child = (Element)children.item(i);
			if (child.getTagName().equals("Symbol"))
			{
				// A Symbol is recorded with the label of the constraint that encloses it. For
				// example, in a ConstraintSet, a Constraint labelled "2" holding an Exists passes
				// "2" down, so the Exists symbol is stored with "2".
				existentialConstraintLabels.put(child.getAttribute("name"), parentConstraintSetLabel);
			}

			// Only direct children of a ConstraintSet are labelled; any other element passes the
			// incoming label on unchanged.
			if (root.getTagName().equals("ConstraintSet"))  //If it is a constraint then label it
			{
				// Top-level children get "1", "2" and so on; under a parent labelled "2", children
				// get "2_1", "2_2". Continuing the example above, the Exists block's own
				// ConstraintSet numbers its constraints "2_1", "2_2".
				currentConstraintSetLabel = (parentConstraintSetLabel.equals("") ? ("" + childConstraintSetCount) : (parentConstraintSetLabel + "_" + childConstraintSetCount));
				child.setAttribute("label", currentConstraintSetLabel);
				childConstraintSetCount++;
				labelConstraints(child, currentConstraintSetLabel);
			}
			else
			{
				labelConstraints(child, parentConstraintSetLabel);
			}
		}
	}

	/**
	* Marks each element inside the ConstraintSet of an Exists or NotExists
	* element as depending on the symbol name of that element.
	*/
	protected void labelConstraintExistsDependencies()
	{
		String symbolName;
		Element symbolElement;
		Element constraintSet;
		NodeList children;
		Element child;

		// Make Constraints that are inside an Exists element dependent on the
		// symbol being retrieved

		NodeList existsElements = mainConstraintSetElement.getElementsByTagName("Exists");
		// getElementsByTagName returns every descendant in document order, so nested Exists blocks
		// are handled too.
		for (int i=0; i < existsElements.getLength(); i++)
		{
			Element existsElement = (Element)existsElements.item(i);
			symbolElement = getChildElement(existsElement, "Symbol");
			constraintSet = getChildElement(existsElement, "ConstraintSet");
			if (constraintSet != null)
			{
				children = constraintSet.getChildNodes();
				for (int cIndex=0; cIndex < children.getLength(); cIndex++)
				{
					// Every child node is cast to Element, so these ConstraintSets must hold
					// element children only.
					child = (Element)children.item(cIndex);
					// printExists reads dependsOn to choose which solver constraints to reset,
					// build and clear for a symbol.
					child.setAttribute("dependsOn", symbolElement.getAttribute("name"));
				}
			}
		}

		// NotExists blocks get the same dependsOn marking as Exists blocks.
		NodeList notExistsElements = mainConstraintSetElement.getElementsByTagName("NotExists");
		for (int i=0; i < notExistsElements.getLength(); i++)
		{
			Element notExistsElement = ((Element)notExistsElements.item(i));
			symbolElement = getChildElement(notExistsElement, "Symbol");
			constraintSet = getChildElement(notExistsElement, "ConstraintSet");
			if (constraintSet != null)
			{
				children = constraintSet.getChildNodes();
				for (int cIndex=0; cIndex < children.getLength(); cIndex++)
				{
					child = (Element)children.item(cIndex);
					child.setAttribute("dependsOn", symbolElement.getAttribute("name"));
				}
			}
		}
	}

	/**
	* Relocates all constraints inside Exists elements whose symbol is
	* referable to the main ConstraintSet. The constraints holding those
	* Exists elements are then removed from the DOM tree.
	*/
	protected void relocateReferableSymbolConstraints()
	{
		if (mainConstraintSetElement == null)
			return;

		List constraintElements = new LinkedList();
		List existsConstraintElements = new LinkedList();

		// Every Exists element is kept for the removal pass. Child constraints are copied into a
		// plain list because DOM child NodeLists are live and the later moves would change them
		// mid-loop.
		NodeList existsElements = mainConstraintSetElement.getElementsByTagName("Exists");
		for (int i=0; i < existsElements.getLength(); i++)
		{
			Element existsElement = (Element)existsElements.item(i);
			existsConstraintElements.add(existsElement);
			Element symbolElement = getChildElement(existsElement, "Symbol");
			Element constraintSet = getChildElement(existsElement, "ConstraintSet");
			if (referableExistentialSymbols.containsKey(symbolElement.getAttribute("name")) && (constraintSet != null))
			{
				NodeList children = constraintSet.getChildNodes();
				for (int cIndex=0; cIndex < children.getLength(); cIndex++)
				{
					Element child = (Element)children.item(cIndex);
					constraintElements.add(child);
				}
			}
		}

		// Remove the constraints holding exists elements for referable symbols
		try {
			for (int i=0; i < existsConstraintElements.size(); i++)
			{
				Element existsElement = (Element)existsConstraintElements.get(i);
				Element symbolElement = getChildElement(existsElement, "Symbol");
				if (referableExistentialSymbols.containsKey(symbolElement.getAttribute("name")))
				{
					// The Exists element's parent is the constraint that holds it, and the
					// grandparent is that constraint's set. Removing the parent detaches the whole
					// constraint, while the collected inner constraints stay referenced in the
					// list.
					Node parent = existsElement.getParentNode();
					Node grandParent = parent.getParentNode();
					grandParent.removeChild(parent);
					// The removed constraint may itself be in constraintElements when it sat
					// inside another referable Exists block; dropping it here keeps it from being
					// appended back.
					constraintElements.remove(parent);
				}
			}
		}
		catch (DOMException e)
		{
			// A DOMException from any removal is reported through Error.die.
			Error.die(this, "Could not remove referable exists symbols from the DOM tree");
		}

		// Put the constraints back into the main constraint set in their new location
		try {
			for (Iterator iter = constraintElements.iterator(); iter.hasNext();)
			{
				Element element = (Element)iter.next();
				// DOM appendChild detaches a node from its current parent before adding it, so
				// each constraint moves to the end of the main set in collected order and keeps
				// its existing label.
				mainConstraintSetElement.appendChild(element);
			}

		}
		catch (DOMException e)
		{
			Error.die(this, "Could not move constraints to new location in the DOM tree");
		}
	}

	/**
	* Generates the code for all FunctionValue elements.
	*/
	protected void generateCodeForAllFunctions()
	{
		// This covers every FunctionValue under the rule, nested ones included. The empty-code
		// check in generateFunctionCode stops a function already built through recursion from
		// being rebuilt.
		NodeList functions = ruleElement.getElementsByTagName("FunctionValue");
		for (int i=0; i < functions.getLength(); i++)
			generateFunctionCode( (Element)functions.item(i) );
	}

	/**
	* Generates the function code for a FunctionValue element.
	*/
	protected void generateFunctionCode(Element functionElement)
	{
		// A non-empty code attribute means this element was already processed, either earlier in
		// this loop or as an argument of an outer function.
		if (!functionElement.getAttribute("code").equals(""))
			return;  // code already generated

		// Builds a call from the children in order. For example, name "max" with an AttributeValue
		// of symbol_name "a" and attribute_name "x", then a ConstantValue "1", yields
		// "max(record.get_a().get_x(), 1)".
		String code = functionElement.getAttribute("name") + "(";
		int count = 0;
		NodeList children = functionElement.getChildNodes();
		for (int i=0; i < children.getLength(); i++)
		{
			// Every child is cast to Element, so FunctionValue children must be elements.
			Element child = (Element)children.item(i);
			if (count > 0)
				code += ", ";

			if (child.getTagName().equals("AttributeValue"))
			{
				code += "record.get_" + child.getAttribute("symbol_name")
							+ "()."
							+ "get_" + child.getAttribute("attribute_name") + "()";
			}
			else if (child.getTagName().equals("SymbolValue"))
			{
				code += "record.get_" + child.getAttribute("name") + "()";
			}
			else if (child.getTagName().equals("ConstantValue"))
			{
				code += child.getAttribute("value");
			}
			else if (child.getTagName().equals("FunctionValue"))
			{
				// The inner function is generated first so that its code attribute is filled
				// before it is read on the next line.
				generateFunctionCode(child);
				code += child.getAttribute("code");
			}
			count = count + 1;
		}
		functionElement.setAttribute("code", code + ")");
	}

	/**
	 * Only Constraint and SolverConstraint children produce methods; a null set prints nothing.
	 */
	protected void printConstraintSet(Element constraintSet, PrintWriter out)
	{
		if (constraintSet == null)
			return;

		NodeList children = constraintSet.getChildNodes();
		for (int i=0; i < children.getLength(); i++)
		{
			Element child = (Element)children.item(i);
			if (child.getTagName().equals("Constraint"))
				printConstraint(child, out);
			else if (child.getTagName().equals("SolverConstraint"))
				printSolverConstraint(child, out);
		}
	}

	/**
	 * Labelled methods let printExists call them by name. For example, label "1_2" in production 4
	 * prints "public static boolean evaluateConstraint1_2(ProductionRecord4 record, ParseForest
	 * forest)".
	 */
	protected void printSolverConstraint(Element constraint, PrintWriter out)
	{
		out.println("");
		if (isProduction)
			out.println("\tpublic static boolean evaluateConstraint" + constraint.getAttribute("label") + "(ProductionRecord" + number
							+ " record, ParseForest forest)");
		else
			out.println("\tpublic boolean evaluateConstraint" + constraint.getAttribute("label") + "(TransformationRecord" + number
							+ " record)");
		out.println("\t{");

		// "infinite" in any letter case makes the generated method always return true.
		if (constraint.getAttribute("tolerance").equalsIgnoreCase("infinite"))
		{
			out.println("\t\treturn true;");
		}
		else
		{
			double tolerance = 0;
			try {
				// The tolerance is printed back from the parsed double, so "1" appears in the
				// output as 1.0. An unparsable value is reported through Error.die with the
				// element's _line_number_ attribute.
				tolerance = Double.parseDouble(constraint.getAttribute("tolerance"));
			}
			catch (NumberFormatException e)
			{
				Error.die(this, constraint.getAttribute("_line_number_"), "Tolerance of solver constraint was not a valid double");
			}

			// The record holds the Constraint that the printExists code builds. It is null while
			// no symbol is bound, so the generated method then returns false.
			out.println("\t\tConstraint constraint = record.getConstraint" + constraint.getAttribute("label") + "();");
			out.println("\t\tif (constraint == null)");
			out.println("\t\t\treturn false;");
			out.println("\t\telse");
			out.println("\t\t\treturn constraint.isSatisfied(" + tolerance + ");");
		}
		out.println("\t}");
	}

	protected void printConstraint(Element constraint, PrintWriter out)
	{
		out.println("");
		if (isProduction)
			out.println("\tpublic static boolean evaluateConstraint" + constraint.getAttribute("label") + "(ProductionRecord" + number
							+ " record, ParseForest forest)");
		else
			out.println("\tpublic boolean evaluateConstraint" + constraint.getAttribute("label") + "(TransformationRecord" + number
							+ " record)");
		out.println("\t{");

		// The first child node must be the operation element.
		Element operation = (Element)constraint.getChildNodes().item(0);
		// printOperation runs before this line is printed, and for Exists it writes the search
		// loop to out. The loop therefore lands between the opening brace and the return
		// statement.
		out.println("\t\treturn " + printOperation(operation, out) + ";");

		out.println("\t}");
	}

	protected String printOperation(Element operation, PrintWriter out)
	{
		String code = "";

		// For a comparison, the two arguments are wrapped in parentheses. For example, EQ with
		// SymbolValue "a" and ConstantValue "3" gives "(record.get_a()) == (3)".
		if (operation.getTagName().equals("ObjectEQ"))
		{
			// ObjectEQ yields "(x).equals(y)", and ObjectNEQ negates that whole expression.
			code = printTwoArguments(").equals(", operation);
		}
		else if (operation.getTagName().equals("ObjectNEQ"))
		{
			code = "(!" + printTwoArguments(").equals(", operation) + ")";
		}
		else if (operation.getTagName().equals("EQ"))
		{
			code = printTwoArguments(") == (", operation);
		}
		else if (operation.getTagName().equals("NEQ"))
		{
			code = printTwoArguments(") != (", operation);
		}
		else if (operation.getTagName().equals("LEQ"))
		{
			code = printTwoArguments(") <= (", operation);
		}
		else if (operation.getTagName().equals("GEQ"))
		{
			code = printTwoArguments(") >= (", operation);
		}
		else if (operation.getTagName().equals("LT"))
		{
			code = printTwoArguments(") < (", operation);
		}
		else if (operation.getTagName().equals("GT"))
		{
			code = printTwoArguments(") > (", operation);
		}
		else if (operation.getTagName().equals("Exists"))
		{
			// printExists writes the search code directly, and the returned expression only reads
			// the symbolExists flag that this code sets.
			printExists(operation, out);
			code = "symbolExists";
		}
		else if (operation.getTagName().equals("NotExists"))
		{
			printExists(operation, out);
			code = "!symbolExists";
		}
		// A tag matching none of these gives an empty string.
		return code;
	}

	protected void printExists(Element existsElement, PrintWriter out)
	{
		// A null ConstraintSet means no check is printed, so any candidate that is not skipped is
		// accepted.
		Element constraintSet = getChildElement(existsElement, "ConstraintSet");

		Element symbolElement = getChildElement(existsElement, "Symbol");
		String symbolName = symbolElement.getAttribute("name");
		String symbolTypeName = symbolElement.getAttribute("type");

		// The generated code takes every node of the symbol's type from the forest parameter of
		// the production signature.
		out.println("\t\tSet " + symbolTypeName + "_all_nodes = ((" + grammarName
			+ "SymbolNodeSets) forest.getAllSymbolNodes()).get_" + symbolTypeName + "_set();");
		out.println("\t\tboolean symbolExists = false;");
		// Clearing the binding first means a search that finds nothing leaves the symbol null.
		out.println("\t\trecord.set_" + symbolName + "(null);");
		out.println("");

	// Set all solver constraints depending on this symbol to null before the search

		String indentString = "\t\t";
		if (mainConstraintSetElement != null)
		{
			// Solver constraints depending on this symbol are reset before the search, so their
			// generated evaluate methods return false until a candidate is bound.
			NodeList children = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int cIndex=0; cIndex < children.getLength(); cIndex++)
			{
				Element solverConstraintElement = (Element)children.item(cIndex);
				if (solverConstraintElement.getAttribute("dependsOn").equals(symbolName))
				{
					out.println(indentString + "record.setConstraint" 
									+ solverConstraintElement.getAttribute("label")
									+ "(null);");
				}
			}
			out.println("");
		}

		out.println("\t\tIterator iter = " + symbolTypeName + "_all_nodes.iterator();");
		// The generated loop stops at the first candidate that passes every check.
		out.println("\t\twhile (iter.hasNext() && !symbolExists) {");

		out.println("\t\t\t" + symbolTypeName + " _" + symbolName + " = (" + symbolTypeName + ") ((SymbolNode) iter.next()).getSymbol();");
		out.println("");
		int count = 0;
		// A candidate is skipped when it is the same object as an input symbol of the same type.
		// The tests form one if/else-if chain, each ending in continue.
		for (Iterator iter2 = inputSymbols.keySet().iterator(); iter2.hasNext();)
		{
			String inputSymbolName = (String)iter2.next();
			if (symbolTypeName.equals( ((SymbolDefinition)inputSymbols.get(inputSymbolName)).getName() ))
			{
				out.println("\t\t\t" + (count > 0 ? "else if" : "if") + " (_" + symbolName + " == record.get_" + inputSymbolName + "())");
				out.println("\t\t\t\tcontinue;");
				count++;
			}
		}
		for (Iterator iter2 = existentialSymbols.keySet().iterator(); iter2.hasNext();)
		{
			String existentialSymbolName = (String)iter2.next();
			// A symbol is never compared with its own binding.
			if (symbolName.equals(existentialSymbolName))
				continue;
			if (symbolTypeName.equals(((SymbolDefinition)existentialSymbols.get(existentialSymbolName)).getName()))
			{
				// Skip nodes already bound to another existential symbol of the same type
				out.println("\t\t\t" + (count > 0 ? "else if" : "if") + " (_" + symbolName + " == record.get_" + existentialSymbolName + "())");
				out.println("\t\t\t\tcontinue;");
				count++;
			}
		}

		// The candidate is bound tentatively; the check below undoes the binding if the
		// constraints fail.
		out.println("\t\t\trecord.set_" + symbolName + "(_" + symbolName + ");");
		out.println("\t\t\tsymbolExists = true;");
		out.println("");

	// Set up all constraints dependent on this symbol

		indentString = "\t\t\t";
		if (mainConstraintSetElement != null)
		{
			NodeList children = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int cIndex=0; cIndex < children.getLength(); cIndex++)
			{
				Element solverConstraintElement = (Element)children.item(cIndex);
				if (solverConstraintElement.getAttribute("dependsOn").equals(symbolName))
				{
					// Declares cvArray plus the label, filled from the Variable elements, which
					// the constraint constructor or initializer takes.
					printConstraintVariableArray(solverConstraintElement, indentString, out);
					String expressionString = Compiler.getTextContents(solverConstraintElement);

					// Without a constraint compiler, the generated code creates constraintClass
					// and initializes it from the expression text. With one, the code creates a
					// dedicated class, for example Constraint_P4__1_2, and records it for
					// createConstraintClasses.
					if (constraintCompiler == null)
					{
						out.println(indentString + "Constraint c" + solverConstraintElement.getAttribute("label")
												+ " = new " + constraintClass + "();");
						out.println(indentString + "c" + solverConstraintElement.getAttribute("label") + ".initialize(\""
										+ expressionString + "\", cvArray"
										+ solverConstraintElement.getAttribute("label") + ");");
					}
					else
					{
						String generatedClassName = "Constraint_"
									+ (isProduction ? "P" : "T") + number
									+ "__" + solverConstraintElement.getAttribute("label");
						// A repeated class name overwrites the earlier expression.
						constraintClasses.put(generatedClassName, expressionString);

						out.println(indentString + "Constraint c" + solverConstraintElement.getAttribute("label")
												+ " = (Constraint) new " + generatedClassName + "(cvArray"
												+ solverConstraintElement.getAttribute("label") + ");");
					}
					// Storing the constraint on the record lets the evaluateConstraint method for
					// that label find it.
					out.println(indentString + "record.setConstraint" 
									+ solverConstraintElement.getAttribute("label")
									+ "(c" + solverConstraintElement.getAttribute("label")
									+ ");");
				}
			}
		}

	// Check all constraints dependent on this symbol

		if (constraintSet != null)
		{
			NodeList children = constraintSet.getChildNodes();
			// The candidate must pass all constraints in the Exists set. If any fails, the
			// generated code unbinds the symbol, resets the dependent solver constraints, and the
			// loop moves on to the next node.
			if (children.getLength() != 0)
			{
				out.print("\t\t\tif (!(");
				for (int cIndex=0; cIndex < children.getLength(); cIndex++)
				{
					Element constraint = (Element)children.item(cIndex);
					if (cIndex > 0)
						out.print(" &&\n\t\t\t\t");
					// For example, labels 2_1 and 2_2 in a production print "if
					// (!(evaluateConstraint2_1(record, forest) && evaluateConstraint2_2(record,
					// forest))) {", with a line break before the second call.
					out.print("evaluateConstraint" + constraint.getAttribute("label")
									+ "(record" + (isProduction ? ", forest)" : ")"));
				}
				out.println(")) {");
				out.println("\t\t\t\tsymbolExists = false;");
				out.println("\t\t\t\trecord.set_" + symbolName + "(null);");

				indentString = "\t\t\t\t";
				if (mainConstraintSetElement != null)
				{
					children = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
					for (int cIndex=0; cIndex < children.getLength(); cIndex++)
					{
						Element solverConstraintElement = (Element)children.item(cIndex);
						if (solverConstraintElement.getAttribute("dependsOn").equals(symbolName))
						{
							out.println(indentString + "record.setConstraint" 
											+ solverConstraintElement.getAttribute("label")
											+ "(null);");
						}
					}
				}

				out.println("\t\t\t}");
				constraintSets.add(constraintSet);
			}
		}
		// Closes the generated while loop.
		out.println("\t\t}");
	}

	protected String printTwoArguments(String operationString, Element operation)
	{
		// The operation's children must be at most two elements; each child's argument text goes
		// into the slot for its position.
		String[] arguments = new String[2];
		NodeList children = operation.getChildNodes();
		for (int i=0; i < children.getLength(); i++)
		{
			Element child = (Element)children.item(i);
			arguments[i] = printArgument(child);
		}
		return "(" + arguments[0] + operationString + arguments[1] + ")";
	}

	protected String printArgument(Element argument)
	{
		String result = "";
		if (argument.getTagName().equals("ConstantValue"))
			result = argument.getAttribute("value");
		else if (argument.getTagName().equals("SymbolValue"))
			result = "record.get_" + argument.getAttribute("name") + "()";
		else if (argument.getTagName().equals("AttributeValue"))
			result = "record.get_" + argument.getAttribute("symbol_name")
							+ "()."
							+ "get_" + argument.getAttribute("attribute_name") + "()";
		else if (argument.getTagName().equals("FunctionValue"))
			result = argument.getAttribute("code");

		// An empty result is reported through Error.die with the _line_number_ attribute. This
		// covers an unknown tag, a FunctionValue whose code was never generated, and an empty
		// constant.
		if (result.equals(""))
			Error.die(this, argument.getAttribute("_line_number_"), "Could not generate argument string");
		return result;
	}

	/**
	* Prints a declaration of an array (with name cvArray[label]) of
	* ConstraintVariables and sets the array values to the proper nodes
	* for the SolverConstraint. If the SolverConstraint does not contain
	* any variables then the array is set to null.
	*/

	protected void printConstraintVariableArray(Element constraintElement, String indentString, PrintWriter out)
	{
		// Variables are taken from all descendants in document order, and index j follows that
		// order.
		NodeList variableList = constraintElement.getElementsByTagName("Variable");
		if (variableList.getLength() == 0)
		{
			out.println(indentString
									+ "ConstraintVariable cvArray" + constraintElement.getAttribute("label")
									+ "[] = null;");
			return;
		}

		out.println(indentString
								+ "ConstraintVariable cvArray" + constraintElement.getAttribute("label")
								+ "[] = new ConstraintVariable[" + variableList.getLength() + "];");
		for (int j=0; j < variableList.getLength(); j++)
		{
			Element variableElement = (Element)variableList.item(j);
			// For example, a Variable with symbol_name "a" and attribute_name "x" at index 0 under
			// label 3 prints "cvArray3[0] = record.get_a().getConstraintVariable_x();".
			out.println(indentString
									+ "cvArray" + constraintElement.getAttribute("label") 
									+ "[" + j + "] = record.get_" + variableElement.getAttribute("symbol_name")
									+ "().getConstraintVariable_" + variableElement.getAttribute("attribute_name") + "();");
		}
	}

	/**
	 * Writes one file, named after the map key, under Compiler.PACKAGE_DIRECTORY for each entry in
	 * both maps. An empty map writes nothing, so constraintCompiler is called only when a map has
	 * entries.
	 */
	protected void createConstraintClasses()
	{
		for (Iterator iterator = constraintClasses.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String)iterator.next();
			String expressionString = (String)constraintClasses.get(key);

			PrintWriter out = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + key + ".java");
			constraintCompiler.createConstraintClass(key, "au.edu.fendatix.csse.tonyj.cider.interpreter", expressionString, out);
			out.close();
		}

		for (Iterator iterator = constraintExpressionClasses.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String)iterator.next();
			String expressionString = (String)constraintExpressionClasses.get(key);

			PrintWriter out = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + key + ".java");
			constraintCompiler.createConstraintExpressionClass(key, "au.edu.fendatix.csse.tonyj.cider.interpreter", expressionString, out);
			out.close();
		}
	}

	public int getNumber() { return number; }
	public String getName() { return ruleName; }
}
