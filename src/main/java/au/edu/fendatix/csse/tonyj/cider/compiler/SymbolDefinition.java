package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The SymbolDefinition class represents the symbol definition in
 * a production, plus all the attributes that this symbol has out of it
 * and at the same time tries to generate a Java class to
 * represent that symbol.
 * </p>
 *
 */
public class SymbolDefinition
{
  /**
   * Boolean to indicate if this symbol is terminal or not...
   * if not then it's a non-terminal.
   */
  private boolean term;

  /**
   * Boolean to indicate if it is abstract or not.
   */
  private boolean abs;

  /**
   * Name of the symbol.
   */
  private String name;

  /**
   * Name of the drawable class for this symbol
   */
  private String drawableName;

  /**
   * The symbol that it is extended from; if empty then it is directly
   * from the "GrammarSymbol" class.
   */
  private String extendsName;

  private String interfaceName;

  /**
   * Local attributes that associate with the symbol.  Local attributes means
   * that they are not inherited attributes since this symbol inherits from
   * symbol that it is extended from.
   */
  private List localAttributes = new LinkedList();    // list of <Attribute> elements

  /**
   * Inherited attributes from the symbol that it is extended from.  Inherited
   * attributes mean that they are not defined local to this symbol.
   */
  private List inheritedAttributes = new LinkedList();    // list of <Attribute> elements

  /**
   * Boolean to indicate that this symbol still needss some inherited
   * attributes or not.  This applies only to symbols that extends from some
   * other symbol.
   */
  private boolean needsMoreAttributes;

  /**
   * Specify the ID number for referencing attribute for this symbol.
   */
  private static int nextAttributeId = 1;

  /**
   * Common error symbol names that cannot be used.
   */
  private static String[] illegalFullNames =
  {
    "Log",
    "Error",
    "RegExpTerm",
    "ParseForest"
  };

  /**
   * Common error symbol names that cannot be used -- in part!
   */
  private static String[] illegalNameSubstrings =
  {
    "Interpreter",
    "Production",
    "Transformation",
    "Undo",
    "RegularExpression",
    "Constraint",
    "Symbol",
    "Cider"
  };

  /**
   * Symbol Definition Constructor to initialize the symbol.
   * @param element the &lt;SymbolDef&gt; element to build itself on.
   */
  public SymbolDefinition(Element element)
  {
    if (!element.getTagName().equals("SymbolDef"))
    {
      Error.die(this, element.getAttribute("_line_number_"), "Expecting a <SymbolDef> element");
    }

    // Set the name.
    this.name = element.getAttribute("name");

    // Test the syntax of the name.
    if (!Compiler.isValidNameString(this.name))
    {
      Error.die(this, element.getAttribute("_line_number_"), "Invalid name string in <SymbolDef> tag");
    }

    // Symbol nodes may extend other symbol nodes.
    this.extendsName = element.getAttribute("extends");

    // Symbol nodes may implement other interfaces.
    this.interfaceName = element.getAttribute("interface");

    // The name of the drawable class
    this.drawableName = element.getAttribute("drawable");

    // Check if this symbol needs some more attributes...
    // this problem is for symbols which extend from some other symbol.
    if (!this.extendsName.equals(""))
    {
      // This is cleared only by noMoreAttributes. Until then addInheritedAttributes will accept
      // attributes.
      this.needsMoreAttributes = true;
    }
    else
    {
      this.needsMoreAttributes = false;
    }

    // Cannot be named certain symbols since that might confuse other
    // naming conventions used by CIDER!  The first set of illegal names
    // must be exactly those given.
    for (int i = 0; i < this.illegalFullNames.length; i++)
    {
      // These names are rejected only on an exact match, so for example "ErrorNode" passes this
      // loop.
      if (this.name.equals(this.illegalFullNames[i]))
      {
        Error.die(this, element.getAttribute("_line_number_"), "Illegal symbol name in <SymbolDef> tag: " + this.name);
      }
    }

    // The second set of illegal names cannot be contained in the name of any symbol.
    for (int i = 0; i < this.illegalNameSubstrings.length; i++)
    {
      // Any name containing one of these substrings is rejected, so for example "MySymbol" fails
      // because of "Symbol".
      if (this.name.indexOf(this.illegalNameSubstrings[i]) != -1)
      {
        Error.die(
            this,
            element.getAttribute("_line_number_"),
            "Illegal symbol name in <SymbolDef> tag (name cannot contain substring \"" +
            this.illegalNameSubstrings[i] + "\"): " + this.name);
      }
    }

    // Determine whether this symbol is "abstract", "terminal" or "non-terminal".
    String t = element.getAttribute("type");
    // Any other type value, including a missing one, means non-terminal, with both flags false.
    this.abs = t.equals("abstract");
    this.term = t.equals("terminal");

    // The following code make a list of the attributes for local attributes.
    // With the input from the children of the symbol definition tag.
    // Put the attributes specified in child elements into the set.
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      // The cast comes before the tag check, so every child node must be an Element.
      Element el = (Element) nodeList.item(i);

      if (!el.getTagName().equals("Attribute"))
      {
        Error.die(this, el.getAttribute("_line_number_"),
            "Expecting the <SymbolDef> element to contain only <Attribute> elements");
      }

      if (!Compiler.isValidNameString(el.getAttribute("name")))
      {
        Error.die(this, el.getAttribute("_line_number_"), "Invalid name string in <Attribute> tag");
      }

      // At this point duplicates are checked only against earlier local attributes. Clashes with
      // inherited names are checked in addInheritedAttributes.
      if (this.doesLocalAttributeExist(el.getAttribute("name")))
      {
        Error.die(this, el.getAttribute("_line_number_"),
            "There is an attribute name duplication for symbol " + this.name + ": " + el.getAttribute("name"));
      }

      this.localAttributes.add(new Attribute(el.getAttribute("name"), el.getAttribute("datatype"),
          el.getAttribute("editweight"), el.getAttribute("stayweight"), el.getAttribute("_line_number_")));
    }
  }

  /**
   * FUNCTION NAME: doesLocalAttributeExist
   * FUNCTION COMMENT: To test if a local attribute for this symbol exists or not.
   * @param name the name of the variable to test if it is existed.
   * @return true or false depending if the variable exists.
   */
  public boolean doesLocalAttributeExist(String name)
  {
    Iterator i = this.localAttributes.iterator();

    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      if (att.getName().equals(name))
      {
        return (true);
      }
    }

    return (false);
  }

  /**
   * FUNCTION NAME: doesInheritedAttributeExist
   * FUNCTION COMMENT: To test if a inherited attribute for this symbol exists or not.
   * @param name the name of the variable to test if it is existed.
   * @return true or false depending if the variable exists.
   */
  public boolean doesInheritedAttributeExist(String name)
  {
    Iterator i = this.inheritedAttributes.iterator();

    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      if (att.getName().equals(name))
      {
        return (true);
      }
    }

    return (false);
  }

  /**
   * FUNCTION NAME: getName
   * FUNCTION COMMENT: To get the name of the symbol.
   * @return the name of this symbol.
   */
  public String getName()
  {
    return (this.name);
  }

  /**
   * FUNCTION NAME: getExtendsName
   * FUNCTION COMMENT: To get the String for the extended symbol name.
   * @return the symbol that it is extended from.
   */
  public String getExtendsName()
  {
    return (this.extendsName);
  }

  /**
   * Return the class to be used to draw this symbol
   */
  public String getDrawableClass()
  {
    return (drawableName);
  }

  /**
   * FUNCTION NAME: isTerminal
   * FUNCTION COMMENT: To indicate if this symbol is a terminal or not.
   * @return If this symbol is a terminal or not.
   */
  public boolean isTerminal()
  {
    return (this.term);
  }

  /**
   * FUNCTION NAME: isAbstract
   * FUNCTION COMMENT: To indicate if this symbol is abstract or not.
   * @return If this symbol is abstract or not.
   */
  public boolean isAbstract()
  {
    return (this.abs);
  }

  /**
   * FUNCTION NAME: doesNeedMoreAttributes
   * FUNCTION COMMENT: To test if this symbol needs any inherited attributes.
   * If the symbol has extendsName.length != 0 then it needs more attributes.
   * @return the needsMoreAttributes
   */
  public boolean doesNeedMoreAttributes()
  {
    return (this.needsMoreAttributes);
  }

  /**
   * FUNCTION NAME: noMoreAttributes
   * FUNCTION COMMENT: To indicate that this symbol does not need any more
   * attributes.
   * Something similar to setNeedsMoreAttributes(false)
   */
  public void noMoreAttributes()
  {
    this.needsMoreAttributes = false;
  }

  /**
   * FUNCTION NAME: getAttribute
   * FUNCTION COMMENT: To return an attribute by first determine if
   * it is a local attribute, otherwise return a inherited attribute.
   * @param name the name of the attribute.
   * @return The required Attribute if found or null if not.
   */
  public Attribute getAttribute(String name)
  {
    // Local attributes are searched before inherited ones. The method returns null if neither list
    // has the name.
    Attribute att = null;

    // Extract local attributes list first.
    Iterator i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      att = (Attribute) i.next();
      if (att.getName().equals(name))
      {
        return (att);
      }
    }

    // If local attributes are not meant then try with inherited attributes.
    i = this.inheritedAttributes.iterator();
    while (i.hasNext())
    {
      att = (Attribute) i.next();
      if (att.getName().equals(name))
      {
        return (att);
      }
    }

    // If both ways did not return a value then return a null.
    return (null);
  }

  /**
   * FUNCTION NAME: getLocalAttributes
   * FUNCTION COMMENT: To return the local attributes list for this symbol.
   * @return the local attributes list of this symbol.
   */
  public List getLocalAttributes()
  {
    // This is the list held by this symbol, so changes made through it affect later generation.
    return (this.localAttributes);
  }

  /**
   * FUNCTION NAME: getInheritedAttributes
   * FUNCTION COMMENT: To return the inherited attributes list for this symbol.
   * @return the inherited attributes list of this symbol.
   */
  public List getInheritedAttributes()
  {
    return (this.inheritedAttributes);
  }

  /**
   * FUNCTION NAME: getAllAttributes
   * FUNCTION COMMENT: To get all attributes, both local and inherited.
   * @return a list which contains all local and inherited attributes for
   * this symbol.
   */
  public List getAllAttributes()
  {
    // This is a fresh list with locals first, then inherited attributes. That order fixes the
    // generated constructor's parameter order.
    List al = new LinkedList(this.localAttributes);
    al.addAll(this.inheritedAttributes);
    return (al);
  }

  /**
   * FUNCTION NAME: addInheritedAttributes
   * FUNCTION COMMENT: To build inherited attributes from other symbol.
   * If the symbol has extendsName.length == 0 then it doesn't need inherited
   * attributes. Otherwise it needs everything that comes from the parent symbol.
   * @param attributes the list of attributes to inherit from the parent symbol.
   */
  public void addInheritedAttributes(List attributes)
  {
    // Find out if the symbol needs more attributes or not.
    if (this.needsMoreAttributes)
    {
      // The flag is not cleared here. Until noMoreAttributes is called, a second call would add
      // the same attributes again and report them as duplicates.
      Iterator i = attributes.iterator();

      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();

        // An inherited name may not clash with a local name or with one already inherited.
        if (this.doesLocalAttributeExist(att.getName()) ||
            this.doesInheritedAttributeExist(att.getName()))
        {
          Error.die(this,
              "There is an inherited attribute name duplication for symbol " + this.name + ": " + att.getName());
        }

        this.inheritedAttributes.add(att);
      }
    }
    else
    {
      return;
    }
  }

  /**
   * FUNCTION NAME: createSymbolClass
   * FUNCTION COMMENT: To create Java class for the symbol.
   * @param constraintVariableClass the name of the class for
   * the attribute constraint variables.
   * @param g the attribute dependence graph for the grammar.
   */
  public void createSymbolClass(String constraintVariableClass, AttDependencyGraph g)
  {
    // The file name is the symbol name, which the constructor has already checked with
    // isValidNameString.
    PrintWriter pw = Compiler.openTextFile(Compiler.PACKAGE_DIRECTORY + this.name + ".java");

    pw.println("");
    pw.println("package au.edu.fendatix.csse.tonyj.cider.interpreter;");
    pw.println("");
    pw.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;");
    pw.println("import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;");
    pw.println("import java.util.Set;");
    pw.println("import java.util.HashSet;");
    pw.println("");

    String s = "public ";

    if (this.isAbstract())
    {
      s += "abstract ";
    }
    s += "class " + this.name;

    // An empty extends attribute means the class extends GrammarSymbol directly.
    if (this.getExtendsName().equals(""))
    {
      s += " extends GrammarSymbol";
    }
    else
    {
      s += " extends " + this.getExtendsName();
    }

    // The interface attribute is inserted verbatim. When it is empty, no implements clause is
    // written.
    if (this.interfaceName.equals(""))
    {
      s += " {";
    }
    else
    {
      s += " implements " + this.interfaceName + " {";
    }
    pw.println(s);
    pw.println("");

    Iterator i = this.localAttributes.iterator();

    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      pw.println("\tprivate " + att.getDataType() + " _" + att.getName() + ";");
    }

    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      // Constraint variables keep their initial value as a plain double, so reinitialize_ can pass
      // it back through set_.
      pw.println("\tprivate " + (att.isConstraintVariable() ? "double" : att.getDataType()) + " _initial_" + att.getName() + ";");
    }

    // The blank line is printed only when fields were written above it.
    if (!this.localAttributes.isEmpty())
    {
      pw.println("");
    }

    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      // The ID counter is static and never reset, so every attribute constant is unique across all
      // symbols generated in one run, and numbering follows generation order. For example, if
      // symbol A with two local attributes is generated first it gets 1 and 2, and the next symbol
      // B starts at 3. This uniqueness lets restoreAttributeValue pass an unknown ID to super. It
      // also keeps the case labels in getAttributeName distinct when inherited constants are
      // included.
      pw.println("\tstatic final int _att_" + att.getName() + "_ = " + (this.nextAttributeId) + ";");
      this.nextAttributeId++;
    }

    if (!this.localAttributes.isEmpty())
    {
      pw.println("");
    }

    s = "\tpublic " + this.name + "(";
    int idx = 0;

    // An abstract symbol takes the terminal flag as its first constructor parameter and forwards
    // it, so the concrete subclass decides it. idx counts parameters already written so that
    // commas go in the right places.
    if (this.isAbstract())
    {
      s += "boolean terminal";
      idx++;
    }

    i = this.getAllAttributes().iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      if (idx > 0)
      {
        s += ",\n\t\t";
      }

      s += (att.isConstraintVariable() ? "double" : att.getDataType()) + " _init_" + att.getName();
      idx++;
    }
    s += ")\n\t{";
    pw.println(s);

    // Call super's constructor here.
    if (this.isAbstract())
    {
      s = "\t\tsuper(terminal";
    }
    else if (this.isTerminal())
    {
      s = "\t\tsuper(true";
    }
    else
    {
      s = "\t\tsuper(false";
    }

    // super's constructor for inherited attributes -- must pass it along
    i = this.inheritedAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      s += ",  _init_" + att.getName();
    }
    // Java requires the super call to be the first statement, so it is printed before any field
    // initialisation.
    pw.println(s + ");");

    // Super class constructor call needs to come first -- before any other code.
    boolean constraintVariables = false;
    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      if (att.isConstraintVariable())
      {
        // The constraint variable starts with the initial value as its desired value and the
        // attribute's weights. It is not added to the solver until registerSymbol succeeds.
        pw.println("\t\t_" + att.getName() + " = new " + constraintVariableClass + "();");
        pw.println("\t\t_" + att.getName() + ".setDesiredValue(_init_" + att.getName() + ");");
        pw.println("\t\t_" + att.getName() + ".setEditWeight(" + att.getEditWeight() + ");");
        pw.println("\t\t_" + att.getName() + ".setStayWeight(" + att.getStayWeight() + ");");
        constraintVariables = true;
      }
      else
      {
        pw.println("\t\t_" + att.getName() + " = _init_" + att.getName() + ";");
      }
      pw.println("\t\t_initial_" + att.getName() + " = _init_" + att.getName() + ";");
    }

    pw.println("\t}");
    pw.println("");

    pw.println("\tboolean registerSymbol(SymbolNode node)");
    pw.println("\t{");
    pw.println("\t\tboolean success = super.registerSymbol(node);");
    // Solver variables are added only when the superclass registration succeeded. The solver
    // resolves once, after all variables are added.
    if (constraintVariables)
    {
      pw.println("\t\tif (success) {");
      i = this.localAttributes.iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();
        if (att.isConstraintVariable())
        {
          pw.println("\t\t\t" + "getSymbolNode().getInterpreter().getConstraintSolver().addVariable(_" + att.getName() + ");");
        }
      }
      pw.println("\t\t\t" + "getSymbolNode().getInterpreter().getConstraintSolver().resolve();");
      pw.println("\t\t}");
    }
    pw.println("\t\treturn success;");
    pw.println("\t}");
    pw.println("");

    pw.println("\tboolean deregisterSymbol()");
    pw.println("\t{");
    // Variables are removed and re-solved before super.deregisterSymbol runs, while isRegistered()
    // is still true and the symbol node is still reachable.
    if (constraintVariables)
    {
      pw.println("\t\t" + "if (isRegistered()) {");
      i = this.localAttributes.iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();
        if (att.isConstraintVariable())
        {
          pw.println("\t\t\t" + "getSymbolNode().getInterpreter().getConstraintSolver().removeVariable(_" + att.getName() + ");");
        }
      }
      pw.println("\t\t\t" + "getSymbolNode().getInterpreter().getConstraintSolver().resolve();");
      pw.println("\t\t}");
    }
    pw.println("\t\treturn super.deregisterSymbol();");
    pw.println("\t}");
    pw.println("");

    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      pw.println("\tvoid reinitialize_" + att.getName() + "()");
      pw.println("\t{");
      pw.println("\t\tset_" + att.getName() + "(_initial_" + att.getName() + ");");
      pw.println("\t}");
      pw.println("");
    }

    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      pw.println("\tpublic " + (att.isConstraintVariable() ? "double" : att.getDataType()) + " get_" + att.getName() + "()");
      pw.println("\t{");
      if (att.isConstraintVariable())
      {
        // A registered symbol reports the solver's result. An unregistered one reports its desired
        // value, because the variable is not in any solver yet.
        pw.println("\t\treturn (isRegistered() ? _" + att.getName() + ".getSolvedValue() : _" + att.getName() + ".getDesiredValue());");
      }
      else
      {
        pw.println("\t\treturn _" + att.getName() + ";");
      }
      pw.println("\t}");
      pw.println("");

      if (att.isConstraintVariable())
      {
        pw.println("\tpublic ConstraintVariable getConstraintVariable_" + att.getName() + "()");
        pw.println("\t{");
        pw.println("\t\treturn _" + att.getName() + ";");
        pw.println("\t}");
        pw.println("");
      }
    }

    i = this.localAttributes.iterator();
    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      if (att.isConstraintVariable())
      {
        pw.println("\tpublic void set_" + att.getName() + "(double value)");
      }
      else
      {
        // A non-constraint setter is public only when the dependency graph reports this
        // Name.attribute pair as terminal. Otherwise it is package-private.
        pw.println((g.isTerminal(this.name + "." + att.getName()) ? "\tpublic " : "\t") + "void set_" + att.getName() + "(" +
            att.getDataType() + " value)");
      }
      pw.println("\t{");

      // When registered, the variable is marked as an edit variable before its new desired value
      // is set, and then the interpreter resolves. When unregistered, only the desired value is
      // stored.
      if (att.isConstraintVariable())
      {
        pw.println("\t\tif (isRegistered()) {");
        pw.println("\t\t\tgetSymbolNode().getInterpreter().getConstraintSolver().addEditVariable(_" + att.getName() + ");");
        pw.println("\t\t\t_" + att.getName() + ".setDesiredValue(value);");
        pw.println("\t\t\tLog.getLogger().info(\"Symbol modified (CV attribute: " + att.getName() + "): \" + toString());");
        pw.println("\t\t\tgetSymbolNode().getInterpreter().resolve();");
        pw.println("\t\t}");
        pw.println("\t\telse");
        pw.println("\t\t\t_" + att.getName() + ".setDesiredValue(value);");
      }
      else
      {
        // Primitive old values are boxed so they can be passed as an Object to symbolModified.
        // Reference types are passed as the same reference. The old value must be captured before
        // the assignment below.
        if (att.getDataType().equals("double"))
        {
          pw.println("\t\tObject oldValue = new Double(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("float"))
        {
          pw.println("\t\tObject oldValue = new Float(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("int"))
        {
          pw.println("\t\tObject oldValue = new Integer(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("short"))
        {
          pw.println("\t\tObject oldValue = new Short(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("long"))
        {
          pw.println("\t\tObject oldValue = new Long(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("boolean"))
        {
          pw.println("\t\tObject oldValue = new Boolean(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("byte"))
        {
          pw.println("\t\tObject oldValue = new Byte(_" + att.getName() + ");");
        }
        else if (att.getDataType().equals("char"))
        {
          pw.println("\t\tObject oldValue = new Character(_" + att.getName() + ");");
        }
        else
        {
          pw.println("\t\tObject oldValue = _" + att.getName() + ";");
        }

        pw.println("\t\t_" + att.getName() + " = value;");
        pw.println("\t\tif (isRegistered()) {");
        pw.println("\t\t\tLog.getLogger().info(\"Symbol modified (attribute: " + att.getName() + "): \" + toString());");
        pw.println("\t\t\tgetSymbolNode().getInterpreter().symbolModified(this, " + this.name + "._att_" + att.getName() +
            "_, oldValue);");
        pw.println("\t\t}");
      }

      pw.println("\t}");
      pw.println("");
    }

    pw.println("\tvoid restoreAttributeValue(int attribute, Object value)");
    pw.println("\t{");

    pw.println("\t\tif (!isRegistered()) {");
    pw.println(
        "\t\t\tLog.getLogger().warning(\"Attempt to restore an attribute value on an unregistered " + this.name +
        " symbol\");");
    pw.println("\t\t\treturn;");
    pw.println("\t\t}");
    pw.println("");

    idx = 0;

    i = this.localAttributes.iterator();

    while (i.hasNext())
    {
      Attribute att = (Attribute) i.next();

      // The first attribute opens the chain with "if", and the rest continue it with "else if".
      pw.println("\t\t" + (idx == 0 ? "if" : "else if") + " (attribute == " + this.name + "._att_" + att.getName() + "_) {");

      // The value must be the boxed wrapper of the attribute's type, or Double for a constraint
      // variable, or the generated cast fails.
      if (att.isConstraintVariable())
      {
        pw.println("\t\t\t" + "getSymbolNode().getInterpreter().getConstraintSolver().addEditVariable(_" + att.getName() + ");");
        pw.println("\t\t\t_" + att.getName() + ".setDesiredValue(((Double) value).doubleValue());");
      }
      else if (att.getDataType().equals("double"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Double) value).doubleValue();");
      }
      else if (att.getDataType().equals("float"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Float) value).floatValue();");
      }
      else if (att.getDataType().equals("int"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Integer) value).intValue();");
      }
      else if (att.getDataType().equals("short"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Short) value).shortValue();");
      }
      else if (att.getDataType().equals("long"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Long) value).longValue();");
      }
      else if (att.getDataType().equals("boolean"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Boolean) value).booleanValue();");
      }
      else if (att.getDataType().equals("byte"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Byte) value).byteValue();");
      }
      else if (att.getDataType().equals("char"))
      {
        pw.println("\t\t\t_" + att.getName() + " = ((Character) value).charValue();");
      }
      else
      {
        pw.println("\t\t\t_" + att.getName() + " = (" + att.getDataType() + ") value;");
      }

      pw.println("\t\t\tLog.getLogger().info(\"Symbol modified (restoring attribute: " + att.getName() + "): \" + toString());");
      pw.println("\t\t}");

      idx++;
    }

    // An ID that matches no local attribute is forwarded to the parent only when this symbol
    // extends another. With no locals the call stands alone. Otherwise it becomes the final else
    // of the chain. A symbol with no parent ignores unknown IDs.
    if (!this.extendsName.equals(""))
    {
      if (idx == 0)
      {
        pw.println("\t\tsuper.restoreAttributeValue(attribute, value);");
      }
      else
      {
        pw.println("\t\telse");
        pw.println("\t\t\tsuper.restoreAttributeValue(attribute, value);");
      }
    }
    pw.println("\t}");
    pw.println("");

    if (this.isAbstract())
    {
      // Abstract symbols declare getName, toString and the attribute lookups abstract, so each
      // concrete subclass supplies them over all of its attributes.
      pw.println("\tpublic abstract String getName();");
    }
    else
    {
      pw.println("\tpublic String getName()");
      pw.println("\t{");
      pw.println("\t\treturn \"" + this.name + "\";");
      pw.println("\t}");
    }
    pw.println("");

    if (!this.isAbstract())
    {
      // Prepare list of all attributes
      pw.println("\tpublic String toString()");
      pw.println("\t{");
      // This builds a Java string literal with escaped quotes. For symbol Foo with attributes x
      // and y, the generated code is return "Symbol " + getIDNumber() + ": Foo [x = \"" + get_x()
      // + "\", " + "y = \"" + get_y() + "\"]"; which prints something like Symbol 7: Foo [x =
      // "3.0", y = "1.0"].
      s = "\t\treturn \"Symbol \" + getIDNumber() + \": " + this.name + " [";
      idx = 0;

      i = this.localAttributes.iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();

        if (idx > 0)
        {
          s += ", \" + \n\t\t\t\"";
        }

        s += att.getName() + " = \\\"\" + get_" + att.getName() + "() + \"\\\"";
        idx++;
      }

      i = this.inheritedAttributes.iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();

        if (idx > 0)
        {
          s += ", \" + \n\t\t\t\"";
        }

        s += att.getName() + " = \\\"\" + get_" + att.getName() + "() + \"\\\"";
        idx++;
      }
      pw.println(s + "]\";");
      pw.println("\t}");
    }
    else
    {
      pw.println("\tpublic abstract String toString();");
    }
    pw.println("");

    if (!this.isAbstract())
    {
      pw.println("\tint getAttributeIdentifier(ConstraintVariable var)");
      pw.println("\t{");
      i = this.getAllAttributes().iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();
        if (att.isConstraintVariable())
        {
          // Variables are compared by identity, and inherited constraint variables are included.
          // The method returns -1 when no attribute owns the variable.
          pw.println("\t\tif (var == getConstraintVariable_" + att.getName() + "())");
          pw.println("\t\t\treturn _att_" + att.getName() + "_;");
        }
      }
      pw.println("\t\treturn -1;");
      pw.println("\t}");
    }
    else
    {
      pw.println("\tabstract int getAttributeIdentifier(ConstraintVariable var);");
    }
    pw.println("");

    if (!this.isAbstract())
    {
      pw.println("\tString getAttributeName(int identifier)");
      pw.println("\t{");
      pw.println("\t\tswitch(identifier) {");
      i = this.getAllAttributes().iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();
        // Inherited _att_ constants are reachable here through the superclass chain. They work as
        // case labels because they are static final int constants.
        pw.println("\t\t\tcase _att_" + att.getName() + "_: return \"" + att.getName() + "\";");
      }
      pw.println("\t\t\tdefault: return \"INVALID_ATTRIBUTE_IDENTIFIER\";");
      pw.println("\t\t}");
      pw.println("\t}");
    }
    else
    {
      pw.println("\tabstract String getAttributeName(int identifier);");
    }
    pw.println("");

    if (!this.isAbstract())
    {
      pw.println("\tSet getConstraintVariables()");
      pw.println("\t{");
      pw.println("\t\tSet vars = new HashSet();");
      i = this.getAllAttributes().iterator();
      while (i.hasNext())
      {
        Attribute att = (Attribute) i.next();
        if (att.isConstraintVariable())
        {
          pw.println("\t\tvars.add(getConstraintVariable_" + att.getName() + "());");
        }
      }
      pw.println("\t\treturn vars;");
      pw.println("\t}");
    }
    else
    {
      pw.println("\tabstract Set getConstraintVariables();");
    }
    pw.println("}");
    pw.println("");

    pw.close();
  }
}
