/*
 * Checks one <Production> element of a grammar's XML and writes two Java sources for it,
 * ProductionRecord<n> and ProductionRule<n>. The constructor runs in a fixed order: output
 * symbols, then input symbols and symbol sets, then existential symbols found under Exists and
 * NotExists, then annotation of every attribute reference, then scope checks, assignment checks
 * and constraint labelling. These steps fill the symbol maps, the initAtts and setAtts name sets
 * and both dependency graphs. They also write extra attributes onto the DOM elements, which the
 * two generators read back later. createProductionRecordClass emits the per-match state class with
 * dirty flags, solver bookkeeping and change notifications. createProductionRuleClass emits static
 * methods that search the parse forest for bindings, test the constraints and build the output
 * symbols.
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
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the checked contents of one production rule: the symbol maps inherited from RuleDefinition
 * plus inputSymbolSets, the names of initialized and set attributes, and the XML elements the rule
 * was read from, which the checks below annotate in place.
 */
public class ProductionDefinition extends RuleDefinition
{

	//Instance variables

	private Map inputSymbolSets = new HashMap();
	/**
	 * The <AttributeAssignment> child of the rule, or null when the rule has none; every later
	 * step that reads it tests for null first.
	 */
	private Element attAssignmentElement;
	/**
	 * Filled by checkAssignments with the name strings of SetAttribute elements in the form
	 * 'symbol.attribute'; each entry later gets an update_ flag, a valueOf_ method and a branch in
	 * updateSymbolAttributes.
	 */
	private Set setAtts = new HashSet();	//All attributes that have been set
	/**
	 * Filled by checkAssignments in the same 'symbol.attribute' form from InitAttribute elements;
	 * an output attribute whose name is in neither this set nor setAtts makes checkAssignments
	 * fail.
	 */
	private Set initAtts = new HashSet();	//All attributes that have been initialized

	//Constructor

	public ProductionDefinition(int number, String grammarName, Element ruleElement, List symbolDefinitionList,
	DependencyGraph dependencyGraph, AttDependencyGraph attDependencyGraph,
	String constraintClass, String constraintExpressionClass,
	ConstraintCompiler constraintCompiler)
	{
		super(true, number, grammarName, ruleElement, symbolDefinitionList, constraintClass, constraintExpressionClass, constraintCompiler);

		String errorMsg;

		// The element must be a <Production>; every error message reports the line held in the
		// element's _line_number_ attribute.
		if (!ruleElement.getTagName().equals("Production"))
		{
			errorMsg = "Expecting a <Production> element";
			Error.die(this, ruleElement.getAttribute("_line_number_"), errorMsg);
		}

		// mainConstraintSetElement is inherited and stays null when there is no ConstraintSet
		// child, which is why each later step tests it. Output symbols are read before input
		// symbols because the input reader checks names against them and adds edges toward their
		// types. Existential symbols come after both for the same name check, and
		// parseAttributeStrings needs all three maps filled.
		mainConstraintSetElement = getChildElement(ruleElement, "ConstraintSet");

		//Get the element for the attribute assignment part of the rule
		attAssignmentElement = getChildElement(ruleElement, "AttributeAssignment");

		//Step 1: Read output symbols
		readOutputSymbols();

		//Step 2: Read input symbols
		readInputSymbols(dependencyGraph);

		//Step 3: Read existential symbols
		if (mainConstraintSetElement != null)
			readExistentialSymbols(mainConstraintSetElement, true, true, dependencyGraph);

		//Step 4: Parse attribute strings
		parseAttributeStrings(ruleElement);

		//Step 5: Check symbols and attributes of each "AttributeValue" element
		if (mainConstraintSetElement != null)
			checkVariables(mainConstraintSetElement, new HashMap());
		// The constraint set starts from an empty scope map, so its references may name only input
		// symbols and existential symbols bound by an enclosing Exists or NotExists. The
		// assignment part starts from the referable existential map itself, and checkVariables
		// removes each name it adds there once it leaves the subtree that bound it.
		if (attAssignmentElement != null)
			checkVariables(attAssignmentElement, referableExistentialSymbols);	//Pass referable symbols to this step so that InitAttribute and SetAttributes elements can access the attribute values of referable existential symbols

		//Step 6: Check assignments and relocate all referable symbol constraints
		checkAssignments(attDependencyGraph);
		relocateReferableSymbolConstraints();

		//Assign labels to the constraints within the main constraint set
		if (mainConstraintSetElement != null)
		{
			// Labels are given only when a constraint set exists; both generators read each
			// constraint's label attribute to name fields and methods such as
			// checkConstraint<label> and evaluateConstraint<label>.
			labelConstraints(mainConstraintSetElement, "");
			labelConstraintExistsDependencies();
		}

		generateCodeForAllFunctions();

	}

	//Read and check input symbols
	private void readInputSymbols(DependencyGraph dependencyGraph)
	{
		// Reads the <InputSymbols> child into inputSymbols for a Symbol or into inputSymbolSets
		// for a SymbolSet, keyed by the name attribute and mapped to the definition found from the
		// type attribute. Each entry also adds edges from its type to every distinct output type
		// in the dependency graph, so readOutputSymbols must already have run.
		String errorMsg;
		Element parentElement, childElement;
		NodeList listElements;
		SymbolDefinition symbolDefinition;

		//Get the next parent element which should be the input symbols element
		parentElement = getChildElement(ruleElement, "InputSymbols");
		if (parentElement==null)
		{
			errorMsg = "Expecting <Production> element to contain an <InputSymbols> element";
			Error.die(this, ruleElement.getAttribute("_line_number_"), errorMsg);
		}
		// Each child node is cast straight to Element below, so this element is expected to hold
		// element children only.
		listElements = parentElement.getChildNodes();

		//If there are no elements inside the InputSymbols element, issue an error message
		if (listElements.getLength()==0)
		{
			// The test counts child nodes, so an element that holds only a SymbolSet passes; only
			// a wholly empty element is rejected.
			errorMsg = "Expecting <InputSymbols> element to contain at least one input symbol";
			Error.die(this, parentElement.getAttribute("_line_number_"), errorMsg);
		}

		//For each element inside the InputSymbols element
		for (int i = 0; i < listElements.getLength(); i++)
		{
			childElement = (Element)(listElements.item(i));

			// Duplicate names are checked against output symbols and earlier input entries;
			// existential symbols are read later and are compared against these maps at that
			// point.
			if (childElement.getTagName().equals("Symbol"))	//Single input symbol
			{
				//Symbol names must be unique within the entire production rule, not just the list of input symbols, output symbols and existential symbols
				if ( (outputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(inputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(inputSymbolSets.containsKey(childElement.getAttribute("name"))) )
				{
					errorMsg = "Production Rule contains a symbol name duplication: " + childElement.getAttribute("name");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Get the corresponding symbol definition
				symbolDefinition = getSymbolDefinition(childElement.getAttribute("type"));

				//If the symbol type has not been defined
				if (symbolDefinition==null)
				{
					errorMsg = "Production rule refers to undefined symbol type: " + childElement.getAttribute("type");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Add the input symbol to the list of input symbols
				inputSymbols.put(childElement.getAttribute("name"), symbolDefinition);
				// Copying the output definitions into a HashSet gives one reduction edge per
				// distinct output type; for example, outputs p and q both of type Point give a
				// single edge from this input's type to Point.
				HashSet os = new HashSet(outputSymbols.values());
				for (Iterator i2 = os.iterator(); i2.hasNext();)
				{
					dependencyGraph.addReductionDependency(symbolDefinition, (SymbolDefinition)i2.next());
				}
			}
			else if (childElement.getTagName().equals("SymbolSet"))	//Symbol set
			{
				//Symbol names must be unique within the entire production rule, not just the list of input symbols, output symbols and existential symbols
				if ( (outputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(inputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(inputSymbolSets.containsKey(childElement.getAttribute("name"))) )
				{
					errorMsg = "Production Rule contains a symbol name duplication: " + childElement.getAttribute("name");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Get the corresponding symbol definition
				symbolDefinition = getSymbolDefinition(childElement.getAttribute("type"));

				//If the symbol type has not been defined
				if (symbolDefinition==null)
				{
					errorMsg = "Production rule refers to undefined symbol type: " + childElement.getAttribute("type");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Add the input symbol set to the list of input symbol sets
				inputSymbolSets.put(childElement.getAttribute("name"), symbolDefinition);
				// A symbol set gets both a positive and a negative existential edge to each
				// distinct output type, not a reduction edge; the generated symbolAdded and
				// symbolRemoved likewise react to any symbol of the set's type.
				for (Iterator i2 = new HashSet(outputSymbols.values()).iterator(); i2.hasNext(); )
				{
					SymbolDefinition definition = (SymbolDefinition) i2.next();
					dependencyGraph.addPositiveExistentialDependency(symbolDefinition, definition );
					dependencyGraph.addNegativeExistentialDependency(symbolDefinition, definition );
				}
			}
			else	//Other elements
			{
				//Error message
				errorMsg = "Expecting <InputSymbols> to contain only <Symbol> or <SymbolSets> elements";
				Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
			}
		}

	}

	//Read and check output symbols
	private void readOutputSymbols()
	{
		// Fills outputSymbols from the <OutputSymbols> child. Unlike the input list, an empty
		// element is accepted here. Names need only be unique among outputs at this point, because
		// the input and existential readers that run later compare against this map. Abstract
		// types are rejected because the generated evaluate method creates every output symbol
		// with new.
		String errorMsg;
		Element parentElement, childElement;
		NodeList listElements;
		SymbolDefinition symbolDefinition;

		//Get the next parent element which should be the output symbols element
		parentElement = getChildElement(ruleElement, "OutputSymbols");
		if (parentElement==null)
		{
			errorMsg = "Expecting <Production> element to contain an <OutputSymbols> element";
			Error.die(this, ruleElement.getAttribute("_line_number_"), errorMsg);
		}
		listElements = parentElement.getChildNodes();

		//For each element inside the OutputSymbols element
		for (int i = 0; i < listElements.getLength(); i++)
		{
			childElement = (Element)(listElements.item(i));

			if (childElement.getTagName().equals("Symbol"))	// Single output symbol
			{
				//Symbol names must be unique within the production rule
				if (outputSymbols.containsKey(childElement.getAttribute("name")))
				{
					errorMsg = "Production rule contains a symbol name duplication: " + childElement.getAttribute("name");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Get the corresponding symbol definition
				symbolDefinition = getSymbolDefinition(childElement.getAttribute("type"));

				//If the symbol type has not been defined
				if (symbolDefinition==null)
				{
					errorMsg = "Production rule refers to undefined symbol type: " + childElement.getAttribute("type");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//The type of an output symbol cannot be abstract
				if (symbolDefinition.isAbstract())
				{
					errorMsg = "Output symbol of production rule cannot be abstract: " + childElement.getAttribute("type");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Add the output symbol to the list of output symbols
				outputSymbols.put(childElement.getAttribute("name"), symbolDefinition);
			}
			else	//Other elements
			{
				//Error message
				errorMsg = "Expecting <OutputSymbols> to contain only <Symbol> elements";
				Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
			}
		}

	}

	//Read and check existential symbols
	//Recursively encounter all Exists and NotExists elements in the constraint sets element
	//Important note:  This method can only be called before the parseAttributeStrings method
	private void readExistentialSymbols(Node currentNode, boolean referable, boolean positive, DependencyGraph dependencyGraph)
	{
		// Walks the whole subtree below currentNode and registers each <Symbol> element in
		// existentialSymbols and in exactly one of referableExistentialSymbols,
		// positiveExistentialSymbols or negativeExistentialSymbols. The flags start as true, true
		// at the constraint set root. Entering a NotExists clears referable and flips positive;
		// entering anything else keeps both. So a Symbol under Exists alone is referable, one
		// under a single NotExists is negative, and one under NotExists inside NotExists is
		// positive but not referable.
		String errorMsg;
		Element childElement;
		NodeList childNodes;
		SymbolDefinition symbolDefinition;
		Node childNode;

		// Child lists are taken from plain nodes, so text nodes are recursed into with an empty
		// list; only nodes named Symbol are cast to Element.
		childNodes = currentNode.getChildNodes();

		//For each element inside the current element
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			childNode = childNodes.item(i);

			//If the child node is a Symbol element
			if (childNode.getNodeName().equals("Symbol"))
			{
				childElement = (Element)(childNode);

				//Symbol names must be unique within the entire production rule, not just the list of input symbols, output symbols and existential symbols
				if ( (inputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(inputSymbolSets.containsKey(childElement.getAttribute("name"))) ||
				(outputSymbols.containsKey(childElement.getAttribute("name"))) ||
				(existentialSymbols.containsKey(childElement.getAttribute("name"))) )
				{
					errorMsg = "Production Rule contains a symbol name duplication: " + childElement.getAttribute("name");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Get the corresponding symbol definition
				symbolDefinition = getSymbolDefinition(childElement.getAttribute("type"));

				//If the symbol type has not been defined
				if (symbolDefinition==null)
				{
					errorMsg = "Production rule refers to undefined symbol type: " + childElement.getAttribute("type");
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Add the symbol to the list of existential symbols
				existentialSymbols.put(childElement.getAttribute("name"), symbolDefinition);
				// Referable takes precedence, and referable is false only below a NotExists, so
				// only symbols nested in some NotExists reach the positive or negative maps.
				if (referable) referableExistentialSymbols.put(childElement.getAttribute("name"), symbolDefinition);
				else if (positive) positiveExistentialSymbols.put( childElement.getAttribute("name"), symbolDefinition );
				else negativeExistentialSymbols.put( childElement.getAttribute("name"), symbolDefinition );
				// The edge kind follows the positive flag alone, so referable symbols get positive
				// existential edges to each distinct output type.
				for( Iterator iter = new HashSet( outputSymbols.values() ).iterator(); iter.hasNext(); )
				{
					SymbolDefinition definition = (SymbolDefinition) iter.next();

					if (positive)
					{
						dependencyGraph.addPositiveExistentialDependency( symbolDefinition, definition );
					}
					else
					{
						dependencyGraph.addNegativeExistentialDependency( symbolDefinition, definition );
					}
				}
			}

			//If the current child is a NotExists element, complement the positive flag
			if (childNode.getNodeName().equals("NotExists"))
			{
				// A NotExists element is not a Symbol, so only its descendants are registered,
				// with flipped flags; a Symbol element's own children are walked too, through the
				// else branch.
				readExistentialSymbols( childNode, false, !positive, dependencyGraph );
			}

			//Make a recursive call
			else readExistentialSymbols( childNode, referable, positive, dependencyGraph );
		}

	}

	//Parse all relevant attribute strings
	private void parseAttributeStrings(Element currentElement)
	{
		// Recursively visits every element under currentElement. It checks the names of
		// SymbolValue elements, and for InitAttribute, SetAttribute, AttributeValue and Variable
		// it splits the 'sym.att' name and writes the parts, the symbol's type name and the
		// attribute's data type back onto the element as symbol_name, attribute_name, symbol_type
		// and attribute_datatype. Later checks and both generators read these values instead of
		// splitting again. Lookup tries input, then output, then existential symbols; input symbol
		// sets are not searched, so their names fail here.
		String attributeName, symbolName, errorMsg;
		Element childElement;
		NodeList childNodes;
		Attribute att;
		SymbolDefinition symbolDef;
		int dotPos;		//The position of the '.' character within an attribute string

		childNodes = currentElement.getChildNodes();

		//For each element inside the current element
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			//If the child node is not an element, do not try to convert it to an Element
			if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			childElement = (Element)(childNodes.item(i));

			//If the current element is a SymbolValue element
			if (childElement.getTagName().equals("SymbolValue"))
			{
				//Get the symbol name
				symbolName = childElement.getAttribute("name");

				// A SymbolValue only has to name a known symbol; nothing is written back onto it.
				symbolDef = (SymbolDefinition) inputSymbols.get(symbolName);
				if (symbolDef==null)
				symbolDef = (SymbolDefinition) outputSymbols.get(symbolName);
				if (symbolDef==null)
				symbolDef = (SymbolDefinition) existentialSymbols.get(symbolName);
				if (symbolDef==null)
				{
					errorMsg = "Symbol name not defined for this production: " + symbolName;
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}
			}

			//If the current element is an InitAttribute, SetAttribute, AttributeValue or Variable element
			if ( (childElement.getTagName().equals("InitAttribute")) ||
			(childElement.getTagName().equals("SetAttribute")) ||
			(childElement.getTagName().equals("AttributeValue")) ||
			(childElement.getTagName().equals("Variable")) )
			{
				//Get the value of the name attribute, which shoud contain strings of the form 'symbol_name.attribute_name'
				attributeName = childElement.getAttribute("name");

				//Get the position of the '.' character
				dotPos = attributeName.indexOf('.');
				if (dotPos==-1)
				{
					errorMsg = "Invalid attribute reference format: dot missing in: " + attributeName;
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Get the symbol name and the attribute name
				symbolName = attributeName.substring(0, dotPos);
				// The split is at the first dot, so 'box.pos.x' gives symbol 'box' and attribute
				// 'pos.x', which must then exist as a single attribute name on the type.
				attributeName = attributeName.substring(dotPos+1);

				//Store the symbol name and the attribute name in an easy-to-access form
				childElement.setAttribute("symbol_name", symbolName);
				childElement.setAttribute("attribute_name", attributeName);

				//Find the corresponding new element and get its definition
				//Initially try to find a matching input symbol, then try to match an output symbol, and finally an existential symbol
				symbolDef = (SymbolDefinition) inputSymbols.get(symbolName);
				if (symbolDef==null)
				symbolDef = (SymbolDefinition) outputSymbols.get(symbolName);
				if (symbolDef==null)
				symbolDef = (SymbolDefinition) existentialSymbols.get(symbolName);

				//If the symbol name has not been defined
				if (symbolDef==null)
				{
					errorMsg = "Symbol name not defined for this production: " + symbolName;
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Attempt to get the relevant attribute definition
				att = symbolDef.getAttribute(attributeName);

				//Check for existence of the attribute reference
				if (att==null)
				{
					errorMsg = "Attribute '" + attributeName + "' not defined for symbol '" + symbolName + "'";
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//If the current element is a variable element, the attribute must be a constraint variable
				if ( (childElement.getTagName().equals("Variable")) &&
				   (!(att.getDataType()).equals("ConstraintVariable")) )
				{
					// A Variable element may refer only to an attribute whose data type is
					// ConstraintVariable.
					errorMsg = "<Variable> element refers to an attribute which is not a constraint variable";
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}

				//Store the following information:  symbol type, stored in a form which is easy to access,
				// and data type
				childElement.setAttribute("symbol_type", symbolDef.getName());
				// symbol_type holds the definition's name, not the instance name; checkAssignments
				// joins it with attribute_name to build type-level keys such as 'Box.width' for
				// the attribute dependency graph.
				childElement.setAttribute("attribute_datatype", att.getDataType());
			}

			//Make the recursive call on this child
			parseAttributeStrings(childElement);
		}

	}

	//Check that all symbol names which are supposed to refer to symbols defined for this production, are valid
	//It should be called only after parseAttributeStrings has been called
	private void checkVariables(Element currentElement, Map existentialSymsInScope)
	{
		// Checks that every AttributeValue and Variable below currentElement names an input symbol
		// or a symbol now in existentialSymsInScope. The map works as a scope stack. An Exists or
		// NotExists puts its Symbol's name in before its subtree is checked and takes it out
		// afterwards. A SetAttribute on an input symbol puts all output symbols in scope for its
		// own subtree only. Relies on the symbol_name values written by parseAttributeStrings.
		String errorMsg;
		Element childElement;
		Element symbolElement;
		NodeList childNodes;
		SymbolDefinition symbolDefinition;

		childNodes = currentElement.getChildNodes();

		//Step through all child elements of the document
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			//If the child node is not an element, do not try to convert it to an Element
			if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;

			childElement = (Element)(childNodes.item(i));

			if ( (childElement.getTagName().equals("Exists")) || (childElement.getTagName().equals("NotExists")) )
			{
				// The binding is made at the Exists or NotExists element, so the symbol is visible
				// everywhere inside it, including its own constraints, but not to later siblings.
				// The element is expected to have a Symbol child.
				symbolElement = getChildElement(childElement, "Symbol");
				symbolDefinition = getSymbolDefinition(symbolElement.getAttribute("type"));
				existentialSymsInScope.put(symbolElement.getAttribute("name"), symbolDefinition);
			}

			// Only a SetAttribute that assigns an input symbol's attribute may read output symbol
			// attributes. For example, in.size set from out.size passes, while out.size set from
			// out2.size fails unless out2 is otherwise in scope.
			if (childElement.getTagName().equals("SetAttribute"))
				if (inputSymbols.containsKey(childElement.getAttribute("symbol_name")))
					existentialSymsInScope.putAll(outputSymbols);

			//Check all symbol names in the "AttributeValue" and "Variable" element
			if ( (childElement.getTagName().equals("AttributeValue")) || (childElement.getTagName().equals("Variable")) )
			{
				String symbolName = childElement.getAttribute("symbol_name");
				// Output symbols and input symbol sets can never pass this test inside the
				// constraint set, since the map given for it starts empty and holds only enclosing
				// existential names.
				if (!inputSymbols.containsKey(symbolName) && !existentialSymsInScope.containsKey(symbolName))
				{
					errorMsg = "Invalid symbol name for this part of the production: " + symbolName;
					Error.die(this, childElement.getAttribute("_line_number_"), errorMsg);
				}
			}

			//Recursive call on the element
			checkVariables(childElement, existentialSymsInScope);

			//Unbind symbol name
			if ((childElement.getTagName().equals("Exists")) || (childElement.getTagName().equals("NotExists")))
				existentialSymsInScope.remove(getChildElement(childElement, "Symbol").getAttribute("name"));

			// This uses the same test as on entry, so the output names are removed exactly when
			// they were added.
			if (childElement.getTagName().equals("SetAttribute"))
				if (inputSymbols.containsKey(childElement.getAttribute("symbol_name")))
					for (Iterator iter = outputSymbols.keySet().iterator(); iter.hasNext(); )
						existentialSymsInScope.remove(iter.next());

		}

	}

	//Check that all output symbol and initialized output symbol attributes have been accounted for
	//It should be called only after parseAttributeStrings has been called
	private void checkAssignments(AttDependencyGraph attDependencyGraph)
	{
		// Validates the rule's InitAttribute and SetAttribute elements, found anywhere in the rule
		// by getElementsByTagName, and records their names in initAtts and setAtts. For each
		// SetAttribute it also adds attribute dependency edges. It then checks that every output
		// attribute is initialized or set, that constraints read no attribute this rule sets, and
		// that ConstraintExpression sits only under constraint-variable attributes. Uses
		// symbol_name, symbol_type and attribute_name written by parseAttributeStrings.
		String errorMsg;
		String attName, symbolName;
		NodeList attList, valList;
		Element att, valueElement;
		String qualifiedAttName;
		String qualifiedValueAttName;
		Set outputAttNames = new HashSet();

		//Check initialized attributes
		attList = ruleElement.getElementsByTagName("InitAttribute");
		for (int i = 0; i < attList.getLength(); i++)
		{
			att = (Element) attList.item(i);

			attName = att.getAttribute("name");
			// Set.add returns false for a name already present, which detects a second
			// InitAttribute for the same 'sym.att'.
			if (!initAtts.add(attName))
			{
				errorMsg = "Name duplication when initializing attribute: " + attName;
				Error.die(this, att.getAttribute("_line_number_"), errorMsg);
			}

			symbolName = att.getAttribute("symbol_name");
			// Only output symbols can be initialized; an input attribute can only be set.
			if (!outputSymbols.containsKey(symbolName))
			{
				errorMsg = "No such output symbol name defined for this production: " + symbolName;
				Error.die(this, att.getAttribute("_line_number_"), errorMsg);
			}
		}

		//Check assigned attributes
		attList = ruleElement.getElementsByTagName("SetAttribute");

		//For each SetAttribute element
		for (int i = 0; i < attList.getLength(); i++)
		{
			att = (Element) attList.item(i);

			//There should be no duplications of set attributes
			attName = att.getAttribute("name");
			if (!setAtts.add(attName))
			{
				errorMsg = "Cannot set attribute more than once: " + attName;
				Error.die(this, att.getAttribute("_line_number_"), errorMsg);
			}

			//There should be no duplications of an attribute being both set and initialized
			if (initAtts.contains(attName))
			{
				errorMsg = "Attribute cannot be both initialized and set: " + attName;
				Error.die(this, att.getAttribute("_line_number_"), errorMsg);
			}

			//Get the corresponding symbol name
			symbolName = att.getAttribute("symbol_name");

			//The symbol must be an input or output symbol of this production
			if ((!inputSymbols.containsKey(symbolName)) && (!outputSymbols.containsKey(symbolName)) )
			{
				errorMsg = "No such input or output symbol name defined for this production: " + symbolName;
				Error.die(this, att.getAttribute("_line_number_"), errorMsg);
			}

			//Add to the dependency graph
			qualifiedAttName = att.getAttribute("symbol_type") + "." + att.getAttribute("attribute_name");
			// Edges join type-level names. For example, setting out.w (type Box) from in.w (type
			// Shape) adds Box.w to Shape.w. The direction is BELOW when the assigned symbol is an
			// output and ABOVE when it is an input.
			valList = att.getElementsByTagName("AttributeValue");
			for (int j = 0; j < valList.getLength(); j++)
			{
				valueElement = (Element) valList.item(j);
				qualifiedValueAttName = valueElement.getAttribute("symbol_type") + "." + valueElement.getAttribute("attribute_name");
				if (outputSymbols.containsKey(symbolName))
					attDependencyGraph.addDependency(qualifiedAttName, qualifiedValueAttName, AttDependencyGraphNode.BELOW);
				else
					attDependencyGraph.addDependency(qualifiedAttName, qualifiedValueAttName, AttDependencyGraphNode.ABOVE);
			}
			// Variable elements inside the value add edges exactly as AttributeValue elements do.
			valList = att.getElementsByTagName("Variable");
			for (int j = 0; j < valList.getLength(); j++)
			{
				valueElement = (Element) valList.item(j);
				qualifiedValueAttName = valueElement.getAttribute("symbol_type") + "." + valueElement.getAttribute("attribute_name");
				if (outputSymbols.containsKey(symbolName))
					attDependencyGraph.addDependency(qualifiedAttName, qualifiedValueAttName, AttDependencyGraphNode.BELOW);
				else
					attDependencyGraph.addDependency(qualifiedAttName, qualifiedValueAttName, AttDependencyGraphNode.ABOVE);
			}
		}

		//Put together a list of the names of all the output symbol attributes
		for (Iterator i = outputSymbols.keySet().iterator(); i.hasNext(); )
		{
			Attribute a;
			String outputSymbolName;
			List outAttributes;

			// Names are built from the output symbol's instance name, matching the 'sym.att'
			// strings in initAtts and setAtts; for example, output r of a type with attributes x
			// and y requires r.x and r.y.
			outputSymbolName = (String) i.next();
			outAttributes = ((SymbolDefinition) outputSymbols.get(outputSymbolName)).getAllAttributes();
			for (Iterator j = outAttributes.iterator(); j.hasNext(); )
			{
				a = (Attribute) j.next();
				outputAttNames.add(outputSymbolName + "." + a.getName());
			}
		}

		//Ensure all output symbol attributes are accounted for
		Set set = new HashSet(initAtts);
		set.addAll(setAtts);
		// Extra names in the union, such as set input attributes, are allowed; only a missing
		// output attribute fails.
		if (!set.containsAll(outputAttNames))
		{
			errorMsg = "Production rule " + number + " contains output symbol attributes which were not set or initialized";
			Error.die(this, errorMsg);
		}

		//Ensure the constraints do not use any attribute that is set by this rule
		if (mainConstraintSetElement != null)
		{
			NodeList nl;

			// Names are compared as full 'sym.att' strings, so a constraint may read an input
			// attribute that this rule does not set, but not one of the input attributes that it
			// sets.
			nl = mainConstraintSetElement.getElementsByTagName("AttributeValue");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (setAtts.contains(e.getAttribute("name")))
				{
					Error.die(this, "Production rule " + number + " constraints cannot use an attribute that is set by that rule: " + e.getAttribute("name"));
				}
			}

			nl = mainConstraintSetElement.getElementsByTagName("Variable");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (setAtts.contains(e.getAttribute("name")))
				{
					Error.die(this, "Production rule " + number + " constraints cannot use an attribute that is set by that rule: " + e.getAttribute("name"));
				}
			}
		}

		//Ensure all ConstraintExpressions are set on Constraint Variables
		NodeList expList = ruleElement.getElementsByTagName("ConstraintExpression");
		for (int i = 0; i < expList.getLength(); i++)
		{
			Element e = (Element) expList.item(i);
			// The parent is the element that holds the expression, normally a SetAttribute, whose
			// attribute_datatype was written during parsing; a parent without that attribute also
			// fails the test.
			Element parent = (Element) e.getParentNode();
			String dataType = parent.getAttribute("attribute_datatype");
			if (!dataType.equals("ConstraintVariable"))
				Error.die(this, parent.getAttribute("_line_number_"), "Only constraint variables can be set with a constraint expression");
		}

	}

	//Create the ProductionRecord class file
	public void createProductionRecordClass()
	{
		// Writes ProductionRecord<number>.java, the class for one matched instance of this rule.
		// Field declarations are printed as they are found. The constructor, fullRecheck and print
		// bodies are collected in constructorCode, recheckCode and prodSpecificCode and printed
		// once all fields are known. Field and method names come from symbol names, constraint
		// labels and 'sym_att' names, so the code printed for ProductionRule<number> must use the
		// same forms.
		String prodSpecificCode = "";
		String constructorCode = "";
		String recheckCode = "";
		// Collects every update_ and checkConstraint flag, joined with ||, to build the body of
		// isUpToDate.
		String keepCheckingCode = "";

		Set existSymRefs;
		SymbolDefinition symdef;
		Attribute a;
		String symbolName, symbolTypeName;

		String constraintLabel;
		String attName, modAttName;
		int dotPos;
		String initializingSymbolName;
		String fullName;
		int counter;

		List solverConstraintItems;

		Set constantElements;

		//Create a new file
		PrintWriter prodrecClass = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + "ProductionRecord" + number + ".java");

		//Write the main body of the file

		prodrecClass.println("");
		prodrecClass.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
		prodrecClass.println("");
		prodrecClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
		prodrecClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;");
		prodrecClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintExpression;");
		prodrecClass.println("import java.io.PrintStream;");
		prodrecClass.println("import java.util.Iterator;");
		prodrecClass.println("import java.util.List;");
		prodrecClass.println("import java.util.LinkedList;");
		prodrecClass.println("import java.util.Set;");
		prodrecClass.println("import java.util.HashSet;");
		prodrecClass.println("");
		prodrecClass.println("class ProductionRecord" + number + " extends ProductionRecord {");
		prodrecClass.println("");

		//Prepare code for the following parts

		prodSpecificCode += "\t\tstream.println(\"Output Symbols:\");\n";
		// Each output symbol gets a typed field whose name is the symbol name with a leading
		// underscore; the constructor sets it to null and print prints it.
		for (Iterator i = outputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) outputSymbols.get(symbolName);
			prodrecClass.println("\tprivate " + symdef.getName() + " _" + symbolName + ";");

			constructorCode += "\t\t_" + symbolName + " = null;\n";
			prodSpecificCode += "\t\tstream.println(\"    " + symbolName + ": \" + _" + symbolName + ".toString());\n";
		}

		prodSpecificCode += "\t\tstream.println(\"Input Symbols:\");\n";
		for (Iterator i = inputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) inputSymbols.get(symbolName);
			prodrecClass.println("\tprivate " + symdef.getName() + " _" + symbolName + ";");

			constructorCode += "\t\t_" + symbolName + " = null;\n";
			prodSpecificCode += "\t\tstream.println(\"    " + symbolName + ": \" + _" + symbolName + ".toString());\n";
		}
		// An input symbol set becomes a java.util.Set field, created empty in the constructor;
		// ProductionRule<number>.evaluate fills it through get_<name>.
		for (Iterator i = inputSymbolSets.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\tprivate Set _" + symbolName + ";");

			constructorCode += "\t\t_" + symbolName + " = new HashSet();\n";
			prodSpecificCode += "\t\titer = _" + symbolName + ".iterator();\n";
			prodSpecificCode += "\t\twhile (iter.hasNext())\n";
			prodSpecificCode += "\t\t\tstream.println(\"    Member of " + symbolName + ": \" + ((GrammarSymbol) iter.next()).toString());\n";
		}
		// Every existential symbol gets a field, but only the referable ones are printed below,
		// with '<No Symbol>' shown while the field is null.
		for (Iterator i = existentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) existentialSymbols.get(symbolName);
			prodrecClass.println("\tprivate " + symdef.getName() + " _" + symbolName + ";");

			constructorCode += "\t\t_" + symbolName + " = null;\n";
		}

		existSymRefs = referableExistentialSymbols.keySet();
		if (!existSymRefs.isEmpty()) prodSpecificCode += "\t\tstream.println(\"Referable Existential Symbols:\");\n";
		for (Iterator i = existSymRefs.iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) referableExistentialSymbols.get(symbolName);
			prodSpecificCode += "\t\tstream.println(\"    " + symbolName + ": \" + (_" + symbolName + " == null ? \"<No Symbol>\" : _" + symbolName + ".toString()" + "));\n";
		}

		//The codes for statically handling the contraint part of the rule

		//Boolean variable for rule validity
		prodrecClass.println("");
		// alive starts true. The generated symbolAdded, symbolRemoved, updateSymbolAttributes and
		// reevaluateProduction set it to false, and revive sets it back.
		prodrecClass.println("\tprivate boolean alive;");
		constructorCode += "\n\t\talive = true;\n";

		//Boolean variables for facilitating the reevaluation of the guards of the rule in the constraint set
		if (mainConstraintSetElement != null)
		{
			// One checkConstraint flag for each top-level child of the constraint set, named by
			// its label; every child node is cast to Element, so the set must hold elements only.
			// The flags start false, since a record returned by evaluate has passed every
			// top-level constraint; fullRecheck raises them all.
			NodeList nl = mainConstraintSetElement.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				prodrecClass.println("\tprivate boolean checkConstraint" + e.getAttribute("label") + ";");
				constructorCode += "\t\tcheckConstraint" + e.getAttribute("label") + " = false;\n";
				recheckCode += "\t\tcheckConstraint" + e.getAttribute("label") + " = true;\n";
			}
		}
		// update_ flags use the 'sym.att' name with the dot replaced; for example, out.width gives
		// update_out_width.
		for (Iterator i = setAtts.iterator(); i.hasNext(); )
		{
			fullName = ((String)i.next()).replace('.','_');
			prodrecClass.println("\tprivate boolean update_" + fullName + ";");
			constructorCode += "\t\tupdate_" + fullName + " = false;\n";
			recheckCode += "\t\tupdate_" + fullName + " = true;\n";
		}

		//Boolean variables for constraints in the main constraint set which are directly relevant to the solver (these variables keep track of which constraints have been added to the solver)
		if (mainConstraintSetElement != null)
		{
			// Only SolverConstraint elements without a dependsOn value get an InSolver flag; these
			// are the ones evaluate builds and addSolverConstraints adds to the solver.
			NodeList listOfSolverConstraints = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int i = 0; i < listOfSolverConstraints.getLength(); i++)
			{
				Element e = (Element) listOfSolverConstraints.item(i);
				if (e.getAttribute("dependsOn").equals(""))
				{
					prodrecClass.println("\tprivate boolean constraint" + e.getAttribute("label") + "InSolver;");
					constructorCode += "\t\tconstraint" +	e.getAttribute("label") + "InSolver = false;\n";
				}
			}
		}

		//Solver Constraint variables
		if (mainConstraintSetElement != null)
		{
			// Every SolverConstraint, dependent or not, gets a Constraint field; a getter and
			// setter for it are printed below.
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				prodrecClass.println("\tprivate Constraint constraint" + e.getAttribute("label") + ";");
			}
		}

		//Variables and constraints for attribute constraint expressions
		if (attAssignmentElement != null)
		{
			// Each ConstraintExpression sits under the SetAttribute it defines. The parent's
			// symbol_name and attribute_name name three fields: the InSolver flag, the equality
			// Constraint built in evaluate, and the cached ConstraintExpression built by valueOf_.
			NodeList nl = attAssignmentElement.getElementsByTagName("ConstraintExpression");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element parent = (Element) nl.item(i).getParentNode();
				fullName = parent.getAttribute("symbol_name") + "_" + parent.getAttribute("attribute_name");
				prodrecClass.println("\tprivate boolean att_" + fullName + "_ConstraintInSolver;");
				prodrecClass.println("\tprivate Constraint att_" + fullName + "_Constraint;");
				prodrecClass.println("\tprivate ConstraintExpression att_" + fullName + "_ConExp;");
				constructorCode += "\t\tatt_" + fullName + "_ConstraintInSolver = false;\n";
			}
		}

		//Constant constraints for constraint variables which are set without a constraint expression
		constantElements = new HashSet();
		if (attAssignmentElement != null)
		{
			NodeList nl = attAssignmentElement.getElementsByTagName("SetAttribute");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				Element ce = getChildElement(e, "ConstraintExpression");

				// A constraint-variable SetAttribute without a ConstraintExpression is pinned by a
				// constant constraint. full_name is written onto the element because
				// updateSymbolAttributes, addSolverConstraints and removeSolverConstraints use it to
				// name the generated fields.
				if (e.getAttribute("attribute_datatype").equals("ConstraintVariable") && ce == null)
				{
					fullName = e.getAttribute("symbol_name") + "_" + e.getAttribute("attribute_name");
					prodrecClass.println("\tprivate boolean constant_" + fullName + "_ConstraintInSolver;");
					prodrecClass.println("\tprivate Constraint constant_" + fullName + "_Constraint;");
					constructorCode += "\t\tconstant_" + fullName +	"_ConstraintInSolver = false;\n";
					e.setAttribute("full_name", fullName);
					constantElements.add(e);
				}
			}
		}

		//The class constructor method
		prodrecClass.println("");
		prodrecClass.println("\tpublic ProductionRecord" + number + "()");
		prodrecClass.println("\t{");
		prodrecClass.print(constructorCode);
		prodrecClass.println("\t}");

		//The fullRecheck method
		prodrecClass.println("");
		// fullRecheck marks every top-level constraint and every set attribute dirty, so the next
		// reevaluateProduction and updateSymbolAttributes calls redo all of them.
		prodrecClass.println("\tpublic void fullRecheck()");
		prodrecClass.println("\t{");
		prodrecClass.print(recheckCode);
		prodrecClass.println("\t}");

		//The revive method, called when undo restores the production
		prodrecClass.println("");
		prodrecClass.println("\tpublic void revive()");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\talive = true;");
		prodrecClass.println("\t}");

		//The print method
		prodrecClass.println("");
		prodrecClass.println("\tpublic void print(PrintStream stream)");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\tIterator iter;");
		prodrecClass.println("");
		prodrecClass.println("\t\tstream.println(\"Production Rule " + number + "\");");
		prodrecClass.print(prodSpecificCode);
		prodrecClass.println("\t}");

		//The method for reinitializing input symbols
		prodrecClass.println("");
		prodrecClass.println("\tpublic void reinitializeInputSymbols(Interpreter interpreter)");
		prodrecClass.println("\t{");
		// Set attributes on input symbols are undone through reinitialize_<att> on the symbol.
		// When any of them is a constraint variable, the printed code turns automatic constraint
		// solving off around those calls, then restores the previous setting and calls resolve
		// once.
		boolean inputSolverAttributeExists = false;
		for (Iterator i = setAtts.iterator(); i.hasNext(); )
		{
			fullName = (String)i.next();
			dotPos = fullName.indexOf('.');
			initializingSymbolName = fullName.substring(0, dotPos);
			attName = fullName.substring(dotPos+1);
			// Only input symbols are reinitialized here; output attributes belong to symbols that
			// this record created.
			if (inputSymbols.containsKey(initializingSymbolName))
			{
				symdef = (SymbolDefinition) inputSymbols.get(initializingSymbolName);
				a = symdef.getAttribute(attName);
				if (a.isConstraintVariable()) inputSolverAttributeExists = true;
			}
		}
		if (inputSolverAttributeExists)
		{
			// tempACS keeps the interpreter's current setting, so it is restored afterwards rather
			// than forced on.
			prodrecClass.println("\t\tboolean tempACS = interpreter.isAutoConstraintSolvingOn();");
			prodrecClass.println("\t\tinterpreter.setAutoConstraintSolving(false);");
		}
		for (Iterator i = setAtts.iterator(); i.hasNext(); )
		{
			fullName = (String)i.next();
			dotPos = fullName.indexOf('.');
			initializingSymbolName = fullName.substring(0, dotPos);
			attName = fullName.substring(dotPos+1);
			if (inputSymbols.containsKey(initializingSymbolName))
				prodrecClass.println("\t\t_" + initializingSymbolName + ".reinitialize_" + attName + "();");
		}
		if (inputSolverAttributeExists)
		{
			prodrecClass.println("\t\tinterpreter.setAutoConstraintSolving(tempACS);");
			prodrecClass.println("\t\tinterpreter.resolve();");
		}
		prodrecClass.println("\t}");

		//The methods for creating and accessing symbol references

		//For the output symbols
		for (Iterator i = outputSymbols.keySet().iterator(); i.hasNext(); )
		{
			// Output, input and existential symbols get a getter and a setter; input symbol sets
			// get only a getter, because evaluate adds members to the set that the getter returns.
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) outputSymbols.get(symbolName);

			prodrecClass.println("");
			prodrecClass.println("\tpublic " + symdef.getName() + " get_" + symbolName + "()");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\treturn _" + symbolName + ";");
			prodrecClass.println("\t}");

			prodrecClass.println("");
			prodrecClass.println("\tpublic void set_" + symbolName + "(" + symdef.getName() + " value)");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\t_" + symbolName + " = value;");
			prodrecClass.println("\t}");

		}

		//For all the input symbol sets
		for (Iterator i = inputSymbolSets.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();

			prodrecClass.println("");
			prodrecClass.println("\tpublic Set get_" + symbolName + "()");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\treturn _" + symbolName + ";");
			prodrecClass.println("\t}");
		}

		//For the input symbols
		for (Iterator i = inputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) inputSymbols.get(symbolName);

			prodrecClass.println("");
			prodrecClass.println("\tpublic " + symdef.getName() + " get_" + symbolName + "()");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\treturn _" + symbolName + ";");
			prodrecClass.println("\t}");

			prodrecClass.println("");
			prodrecClass.println("\tpublic void set_" + symbolName + "(" + symdef.getName() + " value)");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\t_" + symbolName + " = value;");
			prodrecClass.println("\t}");

		}

		//For the existential symbols
		for (Iterator i = existentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) existentialSymbols.get(symbolName);

			prodrecClass.println("");
			prodrecClass.println("\tpublic " + symdef.getName() + " get_" + symbolName + "()");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\treturn _" + symbolName + ";");
			prodrecClass.println("\t}");

			prodrecClass.println("");
			prodrecClass.println("\tpublic void set_" + symbolName + "(" + symdef.getName() + " value)");
			prodrecClass.println("\t{");
			prodrecClass.println("\t\t_" + symbolName + " = value;");
			prodrecClass.println("\t}");

		}

		//The methods for handling the solver calls

		//These are methods for creating and accessing solver constraints
		if (mainConstraintSetElement != null)
		{
			// Getter and setter for each SolverConstraint field; evaluate uses the setter to
			// attach the constraint it builds and to clear it again.
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);

				prodrecClass.println("");
				prodrecClass.println("\tpublic Constraint getConstraint" + e.getAttribute("label") + "()");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\treturn constraint" + e.getAttribute("label") + ";");
				prodrecClass.println("\t}");

				prodrecClass.println("");
				prodrecClass.println("\tpublic void setConstraint" + e.getAttribute("label") + "(Constraint c)");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\tconstraint" + e.getAttribute("label") + " = c;");
				prodrecClass.println("\t}");
			}
		}

		if (attAssignmentElement != null)
		{
			// Accessors for each attribute's equality constraint and its cached expression;
			// valueOf_ uses the ConExp pair and evaluate uses the Constraint setter.
			NodeList nl = attAssignmentElement.getElementsByTagName("ConstraintExpression");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element parent = (Element) nl.item(j).getParentNode();
				fullName = parent.getAttribute("symbol_name") + "_" + parent.getAttribute("attribute_name");

				prodrecClass.println("");
				prodrecClass.println("\tpublic Constraint getAtt_" + fullName  + "_Constraint()");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\treturn att_" + fullName + "_Constraint;");
				prodrecClass.println("\t}");
				prodrecClass.println("");
				prodrecClass.println("\tpublic void setAtt_" + fullName + "_Constraint(Constraint c)");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\tatt_" + fullName + "_Constraint = c;");
				prodrecClass.println("\t}");
				prodrecClass.println("");
				prodrecClass.println("\tpublic ConstraintExpression getAtt_" + fullName + "_ConExp()");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\treturn att_" + fullName + "_ConExp;");
				prodrecClass.println("\t}");
				prodrecClass.println("");
				prodrecClass.println("\tpublic void setAtt_" + fullName + "_ConExp(ConstraintExpression ce)");
				prodrecClass.println("\t{");
				prodrecClass.println("\t\tatt_" + fullName + "_ConExp = ce;");
				prodrecClass.println("\t}");
			}
		}

		//These are methods for accessing output, input and existential symbol sets and referable existential symbol nodes
		prodrecClass.println("");
		prodrecClass.println("\tpublic Set getOutputSymbols()");
		prodrecClass.println("\t{");
		// Builds a new HashSet from the current output fields on each call.
		prodrecClass.println("\t\tSet symbols = new HashSet();");
		for (Iterator i = outputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\t\tsymbols.add(_" + symbolName + ");");
		}
		prodrecClass.println("\t\treturn symbols;");
		prodrecClass.println("\t}");

		prodrecClass.println("");
		prodrecClass.println("\tpublic Set getOutputSymbolNodes()");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\tSet nodes = new HashSet();");
		for (Iterator i = outputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			// getSymbolNode is called on each output field, so every output field must be set
			// before this method is used.
			prodrecClass.println("\t\tnodes.add(_" + symbolName + ".getSymbolNode());");
		}
		prodrecClass.println("\t\treturn nodes;");
		prodrecClass.println("\t}");


		prodrecClass.println("");
		prodrecClass.println("\tpublic Set getInputSymbolNodes()");
		prodrecClass.println("\t{");
		// Input symbol sets contribute the node of every member, found by iterating the set when
		// the method is called.
		prodrecClass.println("\t\tIterator iter;");
		prodrecClass.println("\t\tGrammarSymbol symbol;");
		prodrecClass.println("\t\tSet nodes = new HashSet();");
		prodrecClass.println("");
		for (Iterator i = inputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\t\tnodes.add(_" + symbolName + ".getSymbolNode());");
		}
		for (Iterator i = inputSymbolSets.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\t\titer = _" + symbolName + ".iterator();");
			prodrecClass.println("\t\twhile (iter.hasNext()) {");
			prodrecClass.println("\t\t\tsymbol = (GrammarSymbol) iter.next();");
			prodrecClass.println("\t\t\tnodes.add(symbol.getSymbolNode());");
			prodrecClass.println("\t\t}");
		}
		prodrecClass.println("\t\treturn nodes;");
		prodrecClass.println("\t}");

		prodrecClass.println("");
		prodrecClass.println("\tpublic Set getReferableExistentialSymbolNodes()");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\tSet nodes = new HashSet();");
		for (Iterator i = referableExistentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			// Referable existential nodes are read from their fields, each of which evaluate sets
			// before it offers the record to the forest.
			prodrecClass.println("\t\tnodes.add(_" + symbolName + ".getSymbolNode());");
		}
		prodrecClass.println("\t\treturn nodes;");
		prodrecClass.println("\t}");

		//These are notification methods for informing the production rule object of changes to the list of symbols
		prodrecClass.println("");
		prodrecClass.println("\tpublic void symbolAdded(GrammarSymbol symbol)");
		prodrecClass.println("\t{");
		// symbolAdded: a new symbol of a negative existential's type can change that NotExists
		// result, so the top-level constraint that holds it is flagged for recheck. The stored
		// label is cut at its first underscore to get the top-level label; for example, '2_1'
		// gives '2'.
		for (Iterator i = negativeExistentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) negativeExistentialSymbols.get(symbolName);
			constraintLabel = (String) existentialConstraintLabels.get(symbolName);
			dotPos = constraintLabel.indexOf('_');
			if (dotPos!=-1) constraintLabel = constraintLabel.substring(0, dotPos);
			prodrecClass.println("\t\tif (symbol instanceof " + symdef.getName() + ")");
			prodrecClass.println("\t\t\tcheckConstraint" + constraintLabel + " = true;");
		}
		// Adding any symbol of an input set's type kills the record, because the set was filled
		// once, with every root symbol of that type, when the record was built.
		counter = 0;
		for (Iterator i = inputSymbolSets.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) inputSymbolSets.get(symbolName);
			// counter turns the set branches into one if / else if chain, and each branch returns.
			prodrecClass.println("\t\t" + (counter>0 ? "else if" : "if") + " (symbol instanceof " +	symdef.getName() + ") {");
			prodrecClass.println("\t\t\talive = false;");
			prodrecClass.println("\t\t\treturn;");
			prodrecClass.println("\t\t}");

			counter++;
		}
		prodrecClass.println("\t}");

		prodrecClass.println("");
		prodrecClass.println("\tpublic void symbolRemoved(GrammarSymbol symbol)");
		prodrecClass.println("\t{");
		counter = 0;
		// symbolRemoved: removing a bound input or referable existential symbol kills the record;
		// the tests use ==, so only the exact bound object matches.
		for (Iterator i = inputSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\t\t" + (counter>0 ? "else if" : "if") + " (symbol == _" + symbolName + ") {");
			prodrecClass.println("\t\t\talive = false;");
			prodrecClass.println("\t\t\treturn;");
			prodrecClass.println("\t\t}");

			counter++;
		}
		for (Iterator i = referableExistentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			prodrecClass.println("\t\t" + (counter>0 ? "else if" : "if") + " (symbol == _" + symbolName + ") {");
			prodrecClass.println("\t\t\talive = false;");
			prodrecClass.println("\t\t\treturn;");
			prodrecClass.println("\t\t}");

			counter++;
		}
		// Removing a symbol of a positive existential's type can make that Exists fail, so its
		// top-level constraint is flagged; these are plain ifs outside the chain, so several can
		// fire.
		for (Iterator i = positiveExistentialSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) positiveExistentialSymbols.get(symbolName);
			constraintLabel = (String) existentialConstraintLabels.get(symbolName);
			dotPos = constraintLabel.indexOf('_');
			if (dotPos!=-1) constraintLabel = constraintLabel.substring(0, dotPos);
			prodrecClass.println("\t\tif (symbol instanceof " + symdef.getName() + ")");
			prodrecClass.println("\t\t\tcheckConstraint" + constraintLabel + " = true;");
		}
		// The set chain restarts with if, so it is tested after the existential ifs; a matching
		// identity branch above has already returned.
		counter = 0;
		for (Iterator i = inputSymbolSets.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) inputSymbolSets.get(symbolName);
			prodrecClass.println("\t\t" + (counter>0 ? "else if" : "if") + " (symbol instanceof " +	symdef.getName() + ") {");
			prodrecClass.println("\t\t\talive = false;");
			prodrecClass.println("\t\t\treturn;");
			prodrecClass.println("\t\t}");

			counter++;
		}
		prodrecClass.println("\t}");

		prodrecClass.println("");
		prodrecClass.println("\tpublic void symbolModified(GrammarSymbol symbol, int attribute)");
		prodrecClass.println("\t{");
		counter = 0;
		// Names are unique across these maps, so merging loses nothing. Input symbol sets are not
		// included, so changing a set member triggers no branch here.
		Map allSymbols = new HashMap(inputSymbols);
		allSymbols.putAll(existentialSymbols);
		allSymbols.putAll(outputSymbols);
		for (Iterator i = allSymbols.keySet().iterator(); i.hasNext(); )
		{
			symbolName = (String) i.next();
			symdef = (SymbolDefinition) allSymbols.get(symbolName);
			// Positive and negative existential symbols are not bound to one instance, so any
			// symbol of their type triggers the branch. These are plain ifs outside the else-if
			// chain, and the identity branches after one start a new chain, so that a bound
			// symbol of that type still reaches its own branch. Input, referable existential and
			// output symbols are matched by identity.
			if ( positiveExistentialSymbols.containsKey(symbolName) || negativeExistentialSymbols.containsKey( symbolName ) )
			{
				prodrecClass.println("\t\tif (symbol instanceof " + symdef.getName() + ") {");
				counter = 0;
			}
			else
			{
				prodrecClass.println("\t\t" + (counter>0 ? "else if" : "if") + " (symbol == _" + symbolName + ") {");
				counter++;
			}

			// counter2 chains the attribute branches for this symbol; a branch is printed only
			// when something reads the attribute, so a symbol whose attributes nothing reads gets
			// an empty block.
			int counter2 = 0;
			for (Iterator j = symdef.getAllAttributes().iterator(); j.hasNext(); )
			{
				boolean existsBranch = false;
				a = (Attribute) j.next();
				symbolTypeName = symdef.getName();
				attName = a.getName();
				modAttName = symbolName + "." + attName;
				// The branch text is built first and printed only if existsBranch becomes true,
				// which keeps counter2 in step with the branches actually printed.
				String branchCode = "\t\t\t" + (counter2 > 0 ? "else if" : "if") + " (attribute == " + symbolTypeName + "._att_" + attName + "_) {\n";

				//Place branching code for set attributes
				NodeList nl1 = ruleElement.getElementsByTagName("SetAttribute");
				for (int k = 0; k < nl1.getLength(); k++)
				{
					Element e1 = (Element) nl1.item(k);
					NodeList nl2 = e1.getElementsByTagName("AttributeValue");
					for (int l = 0; l < nl2.getLength(); l++)
					{
						Element e2 = (Element) nl2.item(l);
						if (e2.getAttribute("name").equals(modAttName))
						{
							branchCode += "\t\t\t\tupdate_" + e1.getAttribute("symbol_name") + "_" + e1.getAttribute("attribute_name") + " = true;\n";
							existsBranch = true;
							break;
						}
					}
					nl2 = e1.getElementsByTagName("Variable");
					for (int l = 0; l < nl2.getLength(); l++)
					{
						Element e2 = (Element) nl2.item(l);
						if (e2.getAttribute("name").equals(modAttName))
						{
							// When the attribute is read through a Variable, raising the flag is
							// guarded by att_<sym>_<att>_ConstraintInSolver, so it happens only
							// while that attribute's equality constraint is not in the solver.
							branchCode += "\t\t\t\tif (!att_" + e1.getAttribute("symbol_name") + "_" + e1.getAttribute("attribute_name") + "_ConstraintInSolver)\n\t";
							branchCode += "\t\t\t\tupdate_" + e1.getAttribute("symbol_name") + "_" + e1.getAttribute("attribute_name") + " = true;\n";
							existsBranch = true;
							break;
						}
					}
				}

				//Place branching code for attributes used in constraint expressions
				if (mainConstraintSetElement != null)
				{
					// Only top-level constraints have flags, so a reference anywhere inside a
					// top-level child, found by getElementsByTagName, flags that child's label.
					NodeList nl = mainConstraintSetElement.getChildNodes();
					for (int k = 0; k < nl.getLength(); k++)
					{
						Element e1 = (Element) nl.item(k);

						NodeList nl2 = e1.getElementsByTagName("AttributeValue");
						for (int l = 0; l < nl2.getLength(); l++)
						{
							Element e2 = (Element) nl2.item(l);
							if (e2.getAttribute("name").equals(modAttName))
							{
								branchCode += "\t\t\t\tcheckConstraint" + e1.getAttribute("label") + " = true;\n";
								existsBranch = true;
								break;
							}
						}

						nl2 = e1.getElementsByTagName("Variable");
						for (int l = 0; l < nl2.getLength(); l++)
						{
							Element e2 = (Element) nl2.item(l);
							Element p2 = (Element) e2.getParentNode();
							if (!e2.getAttribute("name").equals(modAttName)) continue;
							// A Variable whose parent has no dependsOn value raises the flag only
							// while the InSolver flag is false; other Variables raise it in every
							// case.
							if (p2.getAttribute("dependsOn").equals(""))
								branchCode += "\t\t\t\tif (!constraint" + e1.getAttribute("label") + "InSolver)\n\t";
							branchCode += "\t\t\t\tcheckConstraint" + e1.getAttribute("label") + " = true;\n";
							existsBranch = true;
							break;
						}
					}
				}

				branchCode += "\t\t\t}\n";
				if (existsBranch)
				{
					prodrecClass.print(branchCode);
					counter2++;
				}
			}

			prodrecClass.println("\t\t}");
		}
		prodrecClass.println("\t}");


		//These are methods for updating symbol attributes
		counter = 0;

		// updateSymbolAttributes: for each dirty set attribute the flag is cleared first and the
		// value is recomputed with ProductionRule<number>.valueOf_<sym>_<att>. The method returns
		// whether any attribute was recomputed.
		prodrecClass.println("");
		prodrecClass.println("\tpublic boolean updateSymbolAttributes(Interpreter interpreter)");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\tboolean updateOccurred = false;");
		// csolver is declared only when constant constraints exist, since only their branches use
		// it.
		if (!constantElements.isEmpty())
			prodrecClass.println("\t\tConstraintSolver csolver = interpreter.getConstraintSolver();");
		prodrecClass.println("");
		for (Iterator i = setAtts.iterator(); i.hasNext(); )
		{
			fullName = (String)i.next();
			dotPos = fullName.indexOf('.');
			initializingSymbolName = fullName.substring(0, dotPos);
			attName = fullName.substring(dotPos+1);
			modAttName = fullName.replace('.','_');

			Element constantElement = null;
			// Finds the constant element, if any, whose full_name matches this attribute; for
			// example, out.x matches full_name out_x.
			for (Iterator j = constantElements.iterator(); j.hasNext();)
			{
				Element e = (Element) j.next();
				if (e.getAttribute("full_name").equals(modAttName))
				{
					constantElement = e;
					break;
				}
			}

			prodrecClass.println("\t\tif (update_" + modAttName + ") {");
			prodrecClass.println("\t\t\tupdate_" + modAttName + " = false;");
			prodrecClass.println("\t\t\tupdateOccurred = true;");

			// A pinned constraint variable is updated by swapping its constant constraint. The old
			// one is removed if present, a new constant with the recomputed value is added and
			// solve runs; if the solver refuses the new constant, the record dies.
			if (constantElement != null)
			{
				prodrecClass.println("\t\t\tif (constant_" + modAttName +	"_ConstraintInSolver) {");
				prodrecClass.println("\t\t\t\tcsolver.removeConstraint(constant_" + modAttName + "_Constraint);");
				prodrecClass.println("\t\t\t\tconstant_" + modAttName + "_ConstraintInSolver = false;");
				prodrecClass.println("\t\t\t}");
				prodrecClass.println("\t\t\tconstant_" + modAttName + "_Constraint = new " + constraintClass + "();");
				prodrecClass.println("\t\t\tconstant_" + modAttName + "_Constraint.initializeConstant(" +
						"_" + constantElement.getAttribute("symbol_name") +
						".getConstraintVariable_" + constantElement.getAttribute("attribute_name") +
						"(), ProductionRule" + number + ".valueOf_" + modAttName + "(this));");
				prodrecClass.println("\t\t\tif (!csolver.addConstraint(constant_" + modAttName + "_Constraint)) {");
				prodrecClass.println("\t\t\t\t\tLog.getLogger().info(\"Production invalidated because new constant solver constraint for attribute " + constantElement.getAttribute("name") + " could not be added in production " + number + "\");");
				prodrecClass.println("\t\t\t\talive = false;");
				prodrecClass.println("\t\t\t}");
				prodrecClass.println("\t\t\telse {");
				prodrecClass.println("\t\t\t\tconstant_" + modAttName + "_ConstraintInSolver = true;");
				prodrecClass.println("\t\t\t\tinterpreter.solve();");
				prodrecClass.println("\t\t\t}");
			}
			else
			{
				// Other attributes are assigned directly through the symbol's set_<att> method.
				prodrecClass.println("\t\t\t_" + initializingSymbolName + ".set_" +
					attName + "(ProductionRule" + number + ".valueOf_" + modAttName + "(this));");
			}

			prodrecClass.println("\t\t}");
			// counter was reset before this method and counts the flags joined into
			// keepCheckingCode; it carries on into the constraint loop below.
			keepCheckingCode += (counter > 0 ? " || " : "") + "update_" + modAttName;
			counter++;
		}

		prodrecClass.println("\t\treturn updateOccurred;");
		prodrecClass.println("\t}");

		//These are methods for evaluating the production rule

		prodrecClass.println("");
		// reevaluateProduction returns false at once for a dead record. Otherwise it re-evaluates
		// each flagged top-level constraint in document order, clearing the flag first; the first
		// failure kills the record and returns false.
		prodrecClass.println("\tpublic boolean reevaluateProduction(ParseForest forest)");
		prodrecClass.println("\t{");
		prodrecClass.println("\t\tif (!alive)");
		prodrecClass.println("\t\t\treturn false;");

		if (mainConstraintSetElement != null)
		{
			NodeList nl = mainConstraintSetElement.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				prodrecClass.println("\t\tif (checkConstraint" + e.getAttribute("label") + ") {");
				prodrecClass.println("\t\t\tcheckConstraint" + e.getAttribute("label") + " = false;");
				prodrecClass.println("\t\t\talive = ProductionRule" + number + ".evaluateConstraint" + e.getAttribute("label") + "(this, forest);");
				prodrecClass.println("\t\t\tif (!alive)");
				prodrecClass.println("\t\t\t\treturn false;");
				prodrecClass.println("\t\t}");

				keepCheckingCode +=	(counter > 0 ? " || " : "") + "checkConstraint" + e.getAttribute("label");
				counter++;
			}
		}

		prodrecClass.println("\t\treturn true;");
		prodrecClass.println("\t}");

		prodrecClass.println("");
		prodrecClass.println("\tpublic boolean isUpToDate()");
		prodrecClass.println("\t{");
		// With no set attributes and no top-level constraints there are no flags, so isUpToDate
		// always returns true. Otherwise it is true only when no flag is raised; for example, set
		// attribute out.a and constraint label 1 give return !(update_out_a || checkConstraint1);
		if (counter==0)
			prodrecClass.println("\t\treturn true;");
		else
			prodrecClass.println("\t\treturn !(" + keepCheckingCode + ");");
		prodrecClass.println("\t}");

		//These are methods for handling constraints in the solver

		solverConstraintItems = new LinkedList();

		prodrecClass.println("");
		// addSolverConstraints: constants are added first, then independent SolverConstraints,
		// then the SetAttribute parents of every ConstraintExpression. Each add is skipped when
		// its InSolver flag is already set. The first refused add returns false and leaves the
		// earlier ones in the solver. A successful add clears the matching check or update flag,
		// and solve runs once at the end.
		prodrecClass.println("\tpublic boolean addSolverConstraints(Interpreter interpreter)");
		prodrecClass.println("\t{");
		if (mainConstraintSetElement != null)
		{
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (e.getAttribute("dependsOn").equals(""))
					solverConstraintItems.add(e);
			}
		}
		if (attAssignmentElement != null)
		{
			NodeList nl = attAssignmentElement.getElementsByTagName("ConstraintExpression");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j).getParentNode();
				solverConstraintItems.add(e);
			}
		}
		// csolver and the closing solve are printed only when there is something to add; otherwise
		// the method just returns true.
		if (!solverConstraintItems.isEmpty() || !constantElements.isEmpty())
		{
			prodrecClass.println("\t\tConstraintSolver csolver = interpreter.getConstraintSolver();");
			prodrecClass.println("");

			//Add constants to the solver
			for (Iterator i = constantElements.iterator(); i.hasNext(); )
			{
				Element e = (Element) i.next();
				prodrecClass.println("\t\tif (!constant_" + e.getAttribute("full_name") + "_ConstraintInSolver) {");
				// The constant is built lazily from the attribute's current value through
				// get_<att>; updateSymbolAttributes later replaces it with one built from
				// valueOf_.
				prodrecClass.println("\t\t\tif (constant_" + e.getAttribute("full_name") + "_Constraint == null) {");
				prodrecClass.println("\t\t\t\tconstant_" + e.getAttribute("full_name") + "_Constraint = new " + constraintClass + "();");
				prodrecClass.println("\t\t\t\tconstant_" + e.getAttribute("full_name") + "_Constraint.initializeConstant(" +
						"_" + e.getAttribute("symbol_name") +
						".getConstraintVariable_" + e.getAttribute("attribute_name") +
						"(), _" + e.getAttribute("symbol_name") + ".get_" + e.getAttribute("attribute_name") + "());");
				prodrecClass.println("\t\t\t}");
				prodrecClass.println("\t\t\tif (!csolver.addConstraint(constant_" + e.getAttribute("full_name") + "_Constraint))");
				prodrecClass.println("\t\t\t\treturn false;");
				prodrecClass.println("\t\t\tconstant_" + e.getAttribute("full_name") + "_ConstraintInSolver = true;");
				prodrecClass.println("\t\t}");
			}

			for (Iterator i = solverConstraintItems.iterator(); i.hasNext(); )
			{
				Element e = (Element) i.next();

				if (e.getTagName().equals("SolverConstraint"))
				{
					prodrecClass.println("\t\tif (!constraint" + e.getAttribute("label") + "InSolver) {");
					prodrecClass.println("\t\t\tif (!csolver.addConstraint(constraint" + e.getAttribute("label") + "))");
					prodrecClass.println("\t\t\t\treturn false;");
					prodrecClass.println("\t\t\tconstraint" + e.getAttribute("label") + "InSolver = true;");
					prodrecClass.println("\t\t\tcheckConstraint" + e.getAttribute("label") + " = false;");
					prodrecClass.println("\t\t}");
				}
				else
				{
					fullName = e.getAttribute("symbol_name") + "_" + e.getAttribute("attribute_name");
					prodrecClass.println("\t\tif (!att_" + fullName + "_ConstraintInSolver) {");
					prodrecClass.println("\t\t\tif (!csolver.addConstraint(att_" + fullName + "_Constraint))");
					prodrecClass.println("\t\t\t\treturn false;");
					prodrecClass.println("\t\t\tatt_" + fullName + "_ConstraintInSolver = true;");
					prodrecClass.println("\t\t\tupdate_" + fullName + " = false;");
					prodrecClass.println("\t\t}");
				}
			}

			prodrecClass.println("\t\tinterpreter.solve();");
		}
		prodrecClass.println("\t\treturn true;");
		prodrecClass.println("\t}");

		// Cleared so that the remove method starts from an empty list when there is no constraint
		// set; when one exists, the list is replaced instead.
		solverConstraintItems.clear();

		prodrecClass.println("");
		// removeSolverConstraints removes, in this order, the independent solver constraints, the
		// attribute equality constraints and the constants. Each is removed only when its InSolver
		// flag is set, the flag is cleared, and solve runs once at the end.
		prodrecClass.println("\tpublic void removeSolverConstraints(Interpreter interpreter)");
		prodrecClass.println("\t{");
		if (mainConstraintSetElement != null)
		{
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			solverConstraintItems = new LinkedList();
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (e.getAttribute("dependsOn").equals(""))
					solverConstraintItems.add(e);
			}
		}
		if (attAssignmentElement != null)
		{
			NodeList nl = attAssignmentElement.getElementsByTagName("ConstraintExpression");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j).getParentNode();
				solverConstraintItems.add(e);
			}
		}

		if (!solverConstraintItems.isEmpty() || !constantElements.isEmpty())
		{
			prodrecClass.println("\t\tConstraintSolver csolver = interpreter.getConstraintSolver();");
			prodrecClass.println("");

			for (Iterator i = solverConstraintItems.iterator(); i.hasNext(); )
			{
				Element e = (Element) i.next();

				if (e.getTagName().equals("SolverConstraint"))
				{
					String fullConstraintName = "constraint" + e.getAttribute("label");
					prodrecClass.println("\t\tif (" + fullConstraintName + "InSolver) {");
					prodrecClass.println("\t\t\tcsolver.removeConstraint(" + fullConstraintName + ");");
					prodrecClass.println("\t\t\t" + fullConstraintName + "InSolver = false;");
					prodrecClass.println("\t\t}");
				}
				else
				{
					fullName = e.getAttribute("symbol_name") + "_" + e.getAttribute("attribute_name");
					prodrecClass.println("\t\tif (att_" + fullName + "_ConstraintInSolver) {");
					prodrecClass.println("\t\t\tcsolver.removeConstraint(att_" + fullName + "_Constraint);");
					prodrecClass.println("\t\t\tatt_" + fullName + "_ConstraintInSolver = false;");
					prodrecClass.println("\t\t}");
				}
			}

			//Remove constants from the solver
			for (Iterator i = constantElements.iterator(); i.hasNext(); )
			{
				Element e = (Element) i.next();
				prodrecClass.println("\t\tif (constant_" + e.getAttribute("full_name") + "_ConstraintInSolver) {");
				prodrecClass.println("\t\t\tcsolver.removeConstraint(constant_" + e.getAttribute("full_name") + "_Constraint);");
				prodrecClass.println("\t\t\tconstant_" + e.getAttribute("full_name") + "_ConstraintInSolver = false;");
				prodrecClass.println("\t\t}");
			}

			prodrecClass.println("\t\tinterpreter.solve();");
		}
		prodrecClass.println("\t}");

		//Tail end of the class

		prodrecClass.println("}");
		prodrecClass.println("");

		//Close the file
		prodrecClass.close();

	}

	//Create the ProductionRule class file
	public void createProductionRuleClass(DependencyGraph dgraph)
	{
		// Writes ProductionRule<number>.java, a class of static methods. evaluate searches the
		// parse forest for a binding of every input symbol and referable existential symbol, with
		// one nested while loop per symbol, and tests all top-level constraints for each binding.
		// For the first binding that passes and is accepted by forest.addProduction, it builds the
		// output symbols, applies set attributes and returns the record. Constraint methods and
		// the initial_ and valueOf_ methods are printed after evaluate.
		SymbolDefinition symdef, symdef1;
		List attList;
		NodeList attNodes;
		Attribute a;
		List symbolDefList;

		String text;
		String indent;

		Element auxEle;
		String inputSymbolName;
		String referableExistentialSymbolName;
		String fullName;
		int dotPos;

		//Create the new file
		PrintWriter prodruleClass = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + "ProductionRule" + number + ".java");

		//Write the main body of the file

		prodruleClass.println("");
		prodruleClass.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
		prodruleClass.println("");
		prodruleClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
		prodruleClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintExpression;");
		prodruleClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;");
		prodruleClass.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;");
		prodruleClass.println("import java.util.Iterator;");
		prodruleClass.println("import java.util.Set;");
		prodruleClass.println("import java.util.HashSet;");
		prodruleClass.println("");
		prodruleClass.println("class ProductionRule" + number + " {");
		prodruleClass.println("");

		//Create a wrapper around the main part of the evaluate method, so that evaluation can be attempted on a parse forest without necessarily knowing symbol candidates beforehand
		prodruleClass.println("\tpublic static ProductionRecord" + number + " evaluateEntireForest(ParseForest forest, ConstraintSolver csolver)");
		prodruleClass.println("\t{");
		// evaluateEntireForest passes one null for each input and each referable existential
		// symbol, matching the parameters of evaluate, which are built from the same maps below; a
		// null candidate set makes that loop use every node of the type.
		String codeLine = "\t\treturn evaluate(forest, csolver";
		for (int j = 0; j < inputSymbols.size(); j++)
			codeLine = codeLine + ", null";
		for (int j = 0; j < referableExistentialSymbols.size(); j++)
			codeLine = codeLine + ", null";
		prodruleClass.println(codeLine + ");");
		prodruleClass.println("\t}");
		prodruleClass.println("");

		//The method header and opening braces
		codeLine = "\tpublic static ProductionRecord" + number + " evaluate(ParseForest forest, ConstraintSolver csolver";
		// One candidate set parameter per input and referable existential symbol; for example,
		// inputs a and b give (forest, csolver, Set a_candidateNodes, Set b_candidateNodes).
		for (Iterator j = inputSymbols.keySet().iterator(); j.hasNext(); )
		{
			String inputSymbolNameTemp = (String)j.next();
			codeLine = codeLine + ", Set " + inputSymbolNameTemp + "_candidateNodes";
		}
		for (Iterator j = referableExistentialSymbols.keySet().iterator(); j.hasNext(); )
		{
			String referableExistentialSymbolNameTemp = (String)j.next();
			codeLine = codeLine + ", Set " + referableExistentialSymbolNameTemp + "_candidateNodes";
		}
		prodruleClass.println(codeLine + ")");
		prodruleClass.println("\t{");

		// iter is needed only by the loops that fill input symbol sets.
		if (!inputSymbolSets.isEmpty())
			prodruleClass.println("\t\tIterator iter;");
		// usedSymbols holds the symbols bound by the enclosing loops, so one symbol never fills
		// two roles in the same binding.
		prodruleClass.println("\t\tSet usedSymbols = new HashSet();");
		prodruleClass.println("");

		// Types are deduplicated: one root-node variable per input type and one all-node variable
		// per referable existential type, even when several symbols share a type.
		Set uniqueSymbolDefs = new HashSet(inputSymbols.values());
		Set uniqueReferableExDefs = new HashSet(referableExistentialSymbols.values());
		Set uniqueExistentialDefs = new HashSet(existentialSymbols.values());
		for (Iterator j = inputSymbolSets.keySet().iterator(); j.hasNext(); )
		{
			symdef = (SymbolDefinition) inputSymbolSets.get(j.next());
			// Each input symbol set must have a type used by no input symbol, no existential
			// symbol and no other set. Two sets of one type also fail here, with the input-symbol
			// message. After this loop, uniqueSymbolDefs also holds the set types, so their
			// _root_nodes variables exist when the sets are filled below.
			if (!uniqueSymbolDefs.add(symdef))
				Error.die(this, "Production rule contains an input symbol of same type as one of its input symbol sets");
			if (!uniqueExistentialDefs.add(symdef))
				Error.die(this, "Production rule contains an existential symbol of same type as one of its input symbol sets");
		}

		// Input types draw from root symbol nodes and referable existential types from all symbol
		// nodes; an empty set for any of them makes evaluate return null before a record is made.
		for (Iterator j = uniqueSymbolDefs.iterator(); j.hasNext(); )
		{
			symdef = (SymbolDefinition) j.next();
			prodruleClass.println("\t\tSet " + symdef.getName() + "_root_nodes = ((" + grammarName +
			"SymbolNodeSets) forest.getAllRootSymbolNodes()).get_" + symdef.getName() + "_set();");
			prodruleClass.println("\t\tif (" + symdef.getName() + "_root_nodes.isEmpty())");
			prodruleClass.println("\t\t\treturn null;");
		}

		for (Iterator j = uniqueReferableExDefs.iterator(); j.hasNext(); )
		{
			symdef = (SymbolDefinition) j.next();
			prodruleClass.println("\t\tSet " + symdef.getName() + "_all_nodes = ((" + grammarName +
			"SymbolNodeSets) forest.getAllSymbolNodes()).get_" + symdef.getName() + "_set();");
			prodruleClass.println("\t\tif (" + symdef.getName() + "_all_nodes.isEmpty())");
			prodruleClass.println("\t\t\treturn null;");
		}

		//Create a new production record
		prodruleClass.println("");
		prodruleClass.println("\t\tProductionRecord" + number + " record = new ProductionRecord" + number + "();");
		prodruleClass.println("");

		for (Iterator j = inputSymbolSets.keySet().iterator(); j.hasNext(); )
		{
			inputSymbolName = (String)j.next();
			symdef = (SymbolDefinition) inputSymbolSets.get(inputSymbolName);
			// Each input symbol set receives the symbol of every root node of its type, once,
			// before the search loops begin.
			prodruleClass.println("\t\titer = " + symdef.getName() + "_root_nodes.iterator();");
			prodruleClass.println("\t\twhile (iter.hasNext())");
			prodruleClass.println("\t\t\trecord.get_" + inputSymbolName + "().add(((SymbolNode) iter.next()).getSymbol());");
		}

		//Declare iterators
		indent = "\t";
		// Collects the code that closes the loops; each new loop's closing code is put in front,
		// so the innermost loop closes first.
		String finalBraces = "";
		// Numbers the loops from 1; loop k uses iterator ik, symbol sk and an indent of k+1 tabs.
		int counter = 1;
		symbolDefList = new LinkedList();
		for (Iterator j = inputSymbols.keySet().iterator(); j.hasNext(); )
		{
			inputSymbolName = (String)j.next();
			symdef = (SymbolDefinition) inputSymbols.get(inputSymbolName);
			indent = "\t";
			for (int j1 = 0; j1 < counter; j1++)
				indent += "\t";
			prodruleClass.println(indent + "Iterator i" + counter + ";");
			// A caller-supplied candidate set takes the place of the whole root set for this
			// symbol.
			prodruleClass.println(indent + "if (" + inputSymbolName + "_candidateNodes != null)");
			prodruleClass.println(indent + "\ti" + counter + " = " + inputSymbolName + "_candidateNodes.iterator();");
			prodruleClass.println(indent + "else");
			prodruleClass.println(indent + "\ti" + counter + " = " +	symdef.getName() + "_root_nodes.iterator();");
			prodruleClass.println(indent + "while (i" + counter + ".hasNext()) {");
			prodruleClass.println(indent + "\t" + symdef.getName() + " s" + counter + " = (" + symdef.getName() + ") ((SymbolNode) i" + counter + ".next()).getSymbol();");
			prodruleClass.println(indent + "\tif (!usedSymbols.add(s" + counter + "))");
			prodruleClass.println(indent + "\t\tcontinue;");
			prodruleClass.println(indent + "\trecord.set_" + inputSymbolName + "(s" + counter + ");");
			prodruleClass.println("");
			// Leaving a candidate releases it from usedSymbols and nulls the record field, so the
			// next candidate and the outer loops start clean. For example, with inputs a and b,
			// finalBraces closes s2's loop and then s1's.
			finalBraces = indent + "\tusedSymbols.remove(s" + counter + ");\n" + indent + "\trecord.set_" + inputSymbolName + "(null);\n" + indent + "}\n" + finalBraces;
			counter++;
			// symbolDefList records the type bound by each loop in order, so position j1 holds the
			// type of symbol s(j1+1).
			symbolDefList.add(symdef);
		}

		for (Iterator j = referableExistentialSymbols.keySet().iterator(); j.hasNext(); )
		{
			referableExistentialSymbolName = (String)j.next();
			symdef = (SymbolDefinition) referableExistentialSymbols.get(referableExistentialSymbolName);
			indent = "\t";
			for (int j1 = 0; j1 < counter; j1++)
				indent += "\t";
			prodruleClass.println(indent + "Iterator i" + counter + ";");
			prodruleClass.println(indent + "if (" + referableExistentialSymbolName + "_candidateNodes != null)");
			prodruleClass.println(indent + "\ti" + counter + " = " + referableExistentialSymbolName + "_candidateNodes.iterator();");
			prodruleClass.println(indent + "else");
			// Referable existential symbols may be any node in the forest, not only roots.
			prodruleClass.println(indent + "\ti" + counter + " = " +	symdef.getName() + "_all_nodes.iterator();");
			prodruleClass.println(indent + "while (i" + counter + ".hasNext()) {");
			prodruleClass.println(indent + "\t" + symdef.getName() + " s" + counter + " = (" + symdef.getName() + ") ((SymbolNode) i" + counter + ".next()).getSymbol();");
			// For each earlier binding whose type can create this one according to dgraph, a
			// candidate inside that symbol's subtree is skipped. For each earlier existential
			// (index at least the number of inputs) that this type can create, a candidate holding
			// it in its subtree is skipped. Each such case also issues a warning.
			for (int j1 = 0; j1 < symbolDefList.size(); j1++)
			{
				symdef1 = (SymbolDefinition)symbolDefList.get(j1);
				if (dgraph.hasCreationRelationship(symdef1, symdef))
				{
					Error.warn(this, "Production " + number + ": existential symbol \"" + referableExistentialSymbolName + "\" could be in the subtree of another input or existential symbol");
					prodruleClass.println(indent + "\tif (forest.inSubTree(s" + counter + ", s" + (j1+1) + "))");
					prodruleClass.println(indent + "\t\tcontinue;");
				}
				if (j1 >= inputSymbols.size() && dgraph.hasCreationRelationship(symdef, symdef1))
				{
						Error.warn(this, "Production " + number + ": existential symbol \"" + referableExistentialSymbolName + "\" could contain another existential symbol in its subtree");
						prodruleClass.println(indent + "\tif (forest.inSubTree(s" + (j1+1) + ", s" + counter + "))");
						prodruleClass.println(indent + "\t\tcontinue;");
				}
			}
			prodruleClass.println(indent + "\tif (!usedSymbols.add(s" + counter + "))");
			prodruleClass.println(indent + "\t\tcontinue;");
			prodruleClass.println(indent + "\trecord.set_" + referableExistentialSymbolName + "(s" + counter + ");");
			prodruleClass.println("");
			finalBraces = indent + "\tusedSymbols.remove(s" + counter + ");\n" + indent + "\trecord.set_" + referableExistentialSymbolName + "(null);\n" + indent + "}\n" + finalBraces;
			counter++;
			symbolDefList.add(symdef);
		}

		// Independent solver constraints are built in the innermost loop, once per binding, from
		// the constraint's text and the cvArray<label> printed by printConstraintVariableArray.
		// Without a constraint compiler, the configured constraintClass is initialized with the
		// text; with one, a class named Constraint_P<number>__<label> is registered in
		// constraintClasses.
		if (mainConstraintSetElement != null)
		{
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (e.getAttribute("dependsOn").equals(""))
				{
					printConstraintVariableArray(e, indent + "\t", prodruleClass);
					text = Compiler.getTextContents(e);
					if (constraintCompiler == null)
					{
						prodruleClass.println(indent + "\tConstraint c" + e.getAttribute("label") + " = new " + constraintClass + "();");
						prodruleClass.println(indent + "\tc" + e.getAttribute("label") +	".initialize(\"" + text + "\", cvArray" + e.getAttribute("label") + ");");
					}
					else
					{
						String constraintName = "Constraint_P" + number + "__" + e.getAttribute("label");
						constraintClasses.put(constraintName, text);
						prodruleClass.println(indent + "\tConstraint c" + e.getAttribute("label") + " = (Constraint) new " + constraintName + "(cvArray" + e.getAttribute("label") + ");");
					}
					prodruleClass.println(indent + "\trecord.setConstraint" + e.getAttribute("label") + "(c" + e.getAttribute("label") + ");");
				}
			}
		}
		prodruleClass.println("");

		//Guard on all top-level constraints of the rule
		if (mainConstraintSetElement != null)
		{
			// The guard is the && of evaluateConstraint<label> over the top-level constraints, so
			// evaluation stops at the first false one; with no constraint set, or an empty one,
			// the guard is if (true).
			NodeList nl = mainConstraintSetElement.getChildNodes();
			if (nl.getLength()==0)
			{
				prodruleClass.println(indent + "\tif (true) {");
			}
			else
			{
				text = indent + "\tif (";
				for (int j = 0; j < nl.getLength(); j++)
				{
					Element e = (Element)nl.item(j);

					if (j > 0)
						text += " &&\n" + indent + "\t\t";

					text += "evaluateConstraint" + e.getAttribute("label") + "(record, forest)";
				}
				prodruleClass.println(text + ") {");
			}
		}
		else
		{
			prodruleClass.println(indent + "\tif (true) {");
		}
		prodruleClass.println("");

		prodruleClass.println(indent + "\t\tLog.getLogger().info(\"Production Rule " + number + " successfully evaluated\");");
		for (Iterator j = outputSymbols.keySet().iterator(); j.hasNext(); )
		{
			String outputSymbolName = (String)j.next();
			symdef = (SymbolDefinition) outputSymbols.get(outputSymbolName);

			// An output symbol is created with its drawable class when the definition names one,
			// and with its own type otherwise. Constructor arguments follow getAllAttributes
			// order, each taken from valueOf_ if the attribute is set and from initial_ otherwise;
			// checkAssignments ensures one of the two exists for every output attribute.
			if (symdef.getDrawableClass().equals(""))
				text = indent + "\t\t" + symdef.getName() + " _" + outputSymbolName + " = new " + symdef.getName() + "(";
			else
				text = indent + "\t\t" + symdef.getName() + " _" + outputSymbolName + " = new " + symdef.getDrawableClass() + "(";
			attList = symdef.getAllAttributes();
			counter = 0;
			for (Iterator i2 = attList.iterator(); i2.hasNext(); )
			{
					Attribute att = (Attribute)i2.next();
					String symbolAttName = outputSymbolName + "." + att.getName();

					if (counter > 0) text += ",\n" + indent + "\t\t\t";

					if (setAtts.contains(symbolAttName))
						text += "valueOf_" + outputSymbolName + "_" + att.getName() + "(record)";
					else
						text += "initial_" + outputSymbolName + "_" + att.getName() + "(record)";
					counter++;
			}
			prodruleClass.println(text + ");");

			prodruleClass.println(indent + "\t\trecord.set_" + outputSymbolName + "(_" + outputSymbolName + ");");
		}

		// Input attributes are set only after the output symbols exist, since their values may
		// read output attributes through the record. As in reinitializeInputSymbols, automatic
		// solving is paused while any of them is a constraint variable, then restored and
		// resolved.
		boolean inputSolverAttributeExists = false;
		for (Iterator j = setAtts.iterator(); j.hasNext(); )
		{
			String symbolAttName = (String)j.next();
			dotPos = symbolAttName.indexOf('.');
			String inSymName = symbolAttName.substring(0, dotPos);
			String inAttName = symbolAttName.substring(dotPos+1);
			if (inputSymbols.containsKey(inSymName))
				if (((SymbolDefinition)inputSymbols.get(inSymName)).getAttribute(inAttName).isConstraintVariable())
					inputSolverAttributeExists = true;
		}

		if (inputSolverAttributeExists)
		{
			prodruleClass.println(indent + "\t\tboolean tempACS = forest.getInterpreter().isAutoConstraintSolvingOn();");
			prodruleClass.println(indent + "\t\tforest.getInterpreter().setAutoConstraintSolving(false);");
		}
		for (Iterator i2 = setAtts.iterator(); i2.hasNext(); )
		{
			String symbolAttName = (String)i2.next();
			dotPos = symbolAttName.indexOf('.');
			String inSymName = symbolAttName.substring(0, dotPos);
			String inAttName = symbolAttName.substring(dotPos+1);
			if (inputSymbols.containsKey(inSymName))
				prodruleClass.println(indent + "\t\trecord.get_" + inSymName + "().set_" + inAttName + "(valueOf_" + inSymName + "_" + inAttName + "(record));");
		}
		if (inputSolverAttributeExists)
		{
			prodruleClass.println(indent + "\t\tforest.getInterpreter().setAutoConstraintSolving(tempACS);");
			prodruleClass.println(indent + "\t\tforest.getInterpreter().resolve();");
		}

		prodruleClass.println("");

		if (attAssignmentElement != null)
		{
			NodeList nl = attAssignmentElement.getElementsByTagName("ConstraintExpression");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element parent = (Element) nl.item(j).getParentNode();
				fullName = parent.getAttribute("symbol_name") + "_" + parent.getAttribute("attribute_name");
				// Each ConstraintExpression gets an equality constraint between the attribute's
				// constraint variable and the expression from getAtt_<sym>_<att>_ConExp, which the
				// valueOf_ calls above have just created.
				prodruleClass.println(indent + "\t\tConstraint c_" + fullName + " = new " + constraintClass + "();");
				prodruleClass.println(indent + "\t\tc_" + fullName + ".initializeWithEqualsRelationship(record.get_" + parent.getAttribute("symbol_name") + "().getConstraintVariable_" + parent.getAttribute("attribute_name") + "(), record.getAtt_" + fullName + "_ConExp());");
				prodruleClass.println(indent + "\t\trecord.setAtt_" + fullName + "_Constraint(c_" + fullName + ");");
			}
		}
		prodruleClass.println("");
		// If the forest accepts the record, it is returned. Otherwise the input attribute changes
		// are undone and the search goes on with the next binding.
		prodruleClass.println(indent + "\t\tif (forest.addProduction(record))");
		prodruleClass.println(indent + "\t\t\treturn record;");
		prodruleClass.println("");
		prodruleClass.println(indent + "\t\trecord.reinitializeInputSymbols(forest.getInterpreter());");
		prodruleClass.println(indent + "\t\tLog.getLogger().info(\"Production Rule " + number + " rejected by the Parse Forest\");");
		prodruleClass.println(indent + "\t}");
		prodruleClass.println("");

		// After the guard, each pass clears the record's solver constraint references, so a
		// rejected binding leaves none behind.
		if (mainConstraintSetElement != null)
		{
			NodeList nl = mainConstraintSetElement.getElementsByTagName("SolverConstraint");
			for (int j = 0; j < nl.getLength(); j++)
			{
				Element e = (Element) nl.item(j);
				if (e.getAttribute("dependsOn").equals(""))
					prodruleClass.println(indent + "\trecord.setConstraint" + e.getAttribute("label") + "(null);");
			}
		}

		// Closes every loop, innermost first; reaching the return null that follows means no
		// binding succeeded.
		prodruleClass.print(finalBraces);

		prodruleClass.println("\t\treturn null;");
		prodruleClass.println("\t}");

		// The main set is printed first, then each set queued in constraintSets, until the list is
		// empty.
		printConstraintSet(mainConstraintSetElement, prodruleClass);
		while (!constraintSets.isEmpty())
			try { printConstraintSet((Element) constraintSets.removeFirst(), prodruleClass); } catch (NoSuchElementException nsee) { }

		if (attAssignmentElement != null)
		{
			//The methods for initializing output symbol attributes
			attNodes = attAssignmentElement.getElementsByTagName("InitAttribute");
			for (int j = 0; j < attNodes.getLength(); j++)
			{
				Element e = (Element) attNodes.item(j);
				a = ((SymbolDefinition) outputSymbols.get(e.getAttribute("symbol_name"))).getAttribute(e.getAttribute("attribute_name"));
				auxEle = (Element) e.getChildNodes().item(0);

				prodruleClass.println("");
				prodruleClass.println("\tpublic static " + (a.isConstraintVariable() ? "double" : a.getDataType()) + " initial_" + e.getAttribute("symbol_name") + "_" + e.getAttribute("attribute_name") + "(ProductionRecord" + number + " record)");
				prodruleClass.println("\t{");
				prodruleClass.println("\t\treturn " + printArgument(auxEle) + ";");
				prodruleClass.println("\t}");
			}

			//The methods for setting output or input symbol attributes
			attNodes = attAssignmentElement.getElementsByTagName("SetAttribute");
			for (int j = 0; j < attNodes.getLength(); j++)
			{
				Element e = (Element) attNodes.item(j);
				// A SetAttribute may target an output or an input symbol, so both maps are tried;
				// checkAssignments has ensured that one of them matches.
				symdef = (SymbolDefinition) outputSymbols.get(e.getAttribute("symbol_name"));
				if (symdef == null)
					symdef = (SymbolDefinition) inputSymbols.get(e.getAttribute("symbol_name"));
				a = symdef.getAttribute(e.getAttribute("attribute_name"));
				auxEle = (Element) e.getChildNodes().item(0);
				fullName = e.getAttribute("symbol_name") + "_" + e.getAttribute("attribute_name");

				prodruleClass.println("");
				prodruleClass.println("\tpublic static " + (a.isConstraintVariable() ? "double" : a.getDataType()) + " valueOf_" + fullName + "(ProductionRecord" + number + " record)");
				prodruleClass.println("\t{");
				// A ConstraintExpression value is built once per record and cached through
				// setAtt_<sym>_<att>_ConExp; later calls only evaluate it. With a constraint
				// compiler, the expression class is named
				// ConstraintExpression<number>__<sym>_<att> and registered in
				// constraintExpressionClasses.
				if (auxEle.getTagName().equals("ConstraintExpression"))
				{
					prodruleClass.println("\t\tif (record.getAtt_" + fullName + "_ConExp() == null) {");
					printConstraintVariableArray(auxEle, "\t\t\t", prodruleClass);
					text = Compiler.getTextContents(auxEle);
					if (constraintCompiler == null)
					{
						prodruleClass.println("\t\t\tConstraintExpression ce = new " + constraintExpressionClass + "();");
						prodruleClass.println("\t\t\tce.initialize(\"" + text + "\", cvArray" + auxEle.getAttribute("label") + ");");
					}
					else
					{
						String constraintExpressionName = "ConstraintExpression" + number + "__" + fullName;
						constraintExpressionClasses.put(constraintExpressionName, text);
						prodruleClass.println("\t\t\tConstraintExpression ce = (ConstraintExpression) new " + constraintExpressionName + "(cvArray" + auxEle.getAttribute("label") + ");");
					}
					prodruleClass.println("\t\t\trecord.setAtt_" + fullName + "_ConExp(ce);");
					prodruleClass.println("\t\t}");
					prodruleClass.println("\t\treturn record.getAtt_" + fullName + "_ConExp().evaluate();");
				}
				else
				{
					prodruleClass.println("\t\treturn " +	printArgument(auxEle) + ";");
				}
				prodruleClass.println("\t}");
			}
		}

		//The last brace and closing the file
		prodruleClass.println("}");
		prodruleClass.println("");

		prodruleClass.close();

		// Runs after every put into constraintClasses and constraintExpressionClasses made above.
		createConstraintClasses();

	}

	/**
	 * These return the maps themselves rather than copies, so a caller's changes show in this
	 * definition.
	 */
	public Map getOutputSymbols() { return outputSymbols; }
	public Map getInputSymbols() { return inputSymbols; }
	public Map getReferableExistentialSymbols() { return referableExistentialSymbols; }

}
