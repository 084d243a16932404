/*
 * Translates a textual grammar description into Cider XML, reading tokens from the inherited input
 * and writing elements to the inherited output. convert writes the XML header and root elements,
 * then one symbol_definitions block, then productions until end of file. Each process method
 * consumes its own part of the token stream, emits the matching elements, and calls InputError
 * when the expected token is absent. Input order matters: the symbol block must come first, and
 * every token after it is read as a production.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

public class GrammarConverter extends BaseConverter
{
   public GrammarConverter(String inputFilename, String outputFilename)
   {
      super(inputFilename, outputFilename);
   }



   public void convert()
   {
      // print the xml header
      output.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      output.println("<!DOCTYPE Cider SYSTEM \"Cider-0.3.1.dtd\" >");
      output.println("");
      output.println("<Cider>");
      output.println("<Grammar name=\"" + readGrammarName() + "\" >");
      addLineComment();
      output.println("");

      processSymbolDefinitions();
      processProductionRules();

      output.println("</Grammar>");
      output.println("</Cider>");
      output.println("");
      
   }


   private String readGrammarName()
   {
      return readEqualsString("grammar");
   }



   private void processSymbolDefinitions()
   {
      // The symbol block must open with the keyword followed by a brace, before any production.
      if (!input.readNextToken("symbol_definitions"))
         InputError("Expecting \"symbol_definitions\" to be defined");

      if (!input.readNextToken("{"))
         InputError("Expecting { to follow \"symbol_definitions\"");

      output.println("\t<SymbolDefinitions>");
      output.println("");

      // Definitions are read until a closing brace. Each pass checks for EOF before reading
      // another definition, so an unterminated block is reported rather than parsed.
      while (!input.readNextToken("}")) {
         if (input.isNextToken(TextInputFile.EOF))
            InputError("EOF reached in the \"symbol_definitions\" declarations");
         
         processSymbolDefinition();
      }

      output.println("\t</SymbolDefinitions>");
      output.println("");
   }



   private void processSymbolDefinition()
   {
      String symbolName, symbolType, symbolClass, symbolExtends;

      // A symbol is a name, a bracket string used as its type, an optional [class], and an
      // optional ": parent". These are followed by comma-separated attributes and a semicolon.
      symbolName = input.readStandardToken();
      symbolType = input.readBracketString();

      // the default values
      symbolClass = "";
      symbolExtends = "";

      if (input.readNextToken("[")) {
         symbolClass = input.readStandardToken();
         if (!input.readNextToken("]"))
            InputError("Expecting ] to close the drawable class string");
      }

      if (input.readNextToken(":"))
         symbolExtends = input.readStandardToken();

      String outputStr = "\t\t<SymbolDef name=\"" + symbolName + "\" type=\"" +
                                        symbolType + "\" ";
      // Optional attributes are written only when they were given, so the empty defaults leave
      // drawable and extends out of the element.
      if (!symbolClass.equals(""))
         outputStr += "drawable=\"" + symbolClass + "\" ";

      if (!symbolExtends.equals(""))
         outputStr += "extends=\"" + symbolExtends + "\" ";


      output.println(outputStr + ">");
      
      while (!input.readNextToken(";")) {
         if (input.isNextToken(TextInputFile.EOF))
            InputError("EOF reached in the symbol declaration");
         
         processAttribute();
         // After each attribute the next token must be a comma or a semicolon. Only the comma is
         // taken here; the semicolon is left for the loop test, which ends the symbol.
         if (!input.isNextToken(",") && !input.isNextToken(";"))
            InputError("Symbol attribute must be followed by " +
                       "either a , or ; character");
         input.readNextToken(",");
      }
      
      output.println("\t\t</SymbolDef>");
      addLineComment();
      output.println("");      
   }



   private void processAttribute()
   {
      String attrName, attrDatatype;

      attrName = input.readStandardToken();
      
      if (!input.readNextToken(":"))
         InputError("Expecting : to follow an attribute name declaration");

      attrDatatype = input.readStandardToken();
      
      String outputStr = "\t\t\t<Attribute name=\"" + attrName +
                          "\" datatype=\"";
      
      // @cv marks a constraint variable that may carry [stay, edit] weights. For example, "x : @cv
      // [1, 2]" becomes datatype="ConstraintVariable" stayweight="1" editweight="2". Any other
      // datatype token is copied into datatype as written.
      if (attrDatatype.equals("@cv")) {
         outputStr += "ConstraintVariable\" ";

         if (input.readNextToken("[")) {
            outputStr += "stayweight=\"" + input.readStandardToken() + "\" ";
            if (!input.readNextToken(","))
               InputError("Expecting , between constraint variable weights");
            
            outputStr += "editweight=\"" + input.readStandardToken() + "\" ";
            if (!input.readNextToken("]"))
               InputError("Expecting ] to close the constraint variable weights");
         }

         outputStr += "/>";
      } else {
         outputStr += attrDatatype + "\" />";
      }
      
      output.println(outputStr);
   }



   private void processProductionRules()
   {
      output.println("\t<ProductionRules>");
      output.println("");

      // Productions are read until end of file, so every token after the symbol block must belong
      // to a production.
      while (!input.isEndOfFile()) {
         processProduction();
      }

      output.println("\t</ProductionRules>");
      output.println("");

   }



   private void processProduction()
   {
      // The production name is optional. When the next token is already ":", the production is
      // anonymous and its element gets no name attribute.
      String productionName = "";
      if (!input.isNextToken(":"))
         productionName = input.readStandardToken();
      
      if (!input.readNextToken(":"))
         InputError("Expecting : when declaring a production");
      
      if (!input.readNextToken("production"))
         InputError("Expecting \"production\" when declaring a production");

      if (!input.readNextToken("{"))
         InputError("Expecting { to follow \"production\"");

      if (productionName.equals("")) {
         output.println("\t\t<Production>");
      } else {
         output.println("\t\t<Production name=\"" + productionName + "\" >");
      }

      // read in the output symbols
      output.println("\t\t\t<OutputSymbols>");
      // Output and input symbol lists are comma separated. Each holds at least one symbol, because
      // the do-while reads a symbol before checking for a comma.
      do {
         processSymbol("\t\t\t\t");
      } while (input.readNextToken(","));
      output.println("\t\t\t</OutputSymbols>");
      addLineComment();
      
      if (!input.readNextToken("::="))
         InputError("Expecting ::= after the output symbols have been defined");

      output.println("\t\t\t<InputSymbols>");
      do {
         processSymbol("\t\t\t\t");
      } while (input.readNextToken(","));
      output.println("\t\t\t</InputSymbols>");
      addLineComment();
      
      // Sections come in a fixed order: constraint set, then init, then set. If set is written
      // before init, the init keyword is left unread and the closing-brace check below reports it.
      processConstraintSet("\t\t\t");
      
      output.println("\t\t\t<AttributeAssignment>");
      
      processInitSection("\t\t\t\t");
      
      processSetSection();
      
      output.println("\t\t\t</AttributeAssignment>");
      
      output.println("\t\t</Production>");
      
      if (!input.readNextToken("}"))
         InputError("Expecting } to conclude a \"production\" declaration");

   }



   private boolean processInitSection(String indentation)
   {
      if (!input.readNextToken("init"))
         return false;
      
      if (!input.readNextToken("{"))
         InputError("Expecting { to follow \"init\"");

      String attribName;
      while (!input.readNextToken("}")) {
         if (input.isNextToken(TextInputFile.EOF))
            InputError("EOF reached in the \"init\" declaration");
         
         attribName = input.readStandardToken();

         if (!input.readNextToken(":="))
            InputError("Expecting := to follow the name of the attribute to be initialized");

         output.println(indentation + "<InitAttribute name=\"" + attribName + "\" >");
         output.println(getArgument(indentation + "\t"));
         output.println(indentation + "</InitAttribute>");
         addLineComment();
         
         if (!input.readNextToken(";"))
            InputError("Expecting ; to follow an attribute initialization");
      }

      return true;
   }



   private void processSetSection()
   {
      if (!input.readNextToken("set"))
         return;
      
      if (!input.readNextToken("{"))
         InputError("Expecting { to follow \"set\"");

      String attribName;
      while (!input.readNextToken("}")) {
         if (input.isNextToken(TextInputFile.EOF))
            InputError("EOF reached in the \"set\" declaration");
         
         attribName = input.readStandardToken();

         if (!input.readNextToken(":="))
            InputError("Expecting := to follow the name of the attribute to be initialized");

         output.println("\t\t\t\t<SetAttribute name=\"" + attribName + "\" >");
         
         // A value starting with @ce goes to processConstraintExpression; any other value is
         // written through getArgument, the same as init values.
         if (input.isNextToken("@ce")) {
            processConstraintExpression("\t\t\t\t\t");
         } else {
            output.println(getArgument("\t\t\t\t\t"));
         }
         
         output.println("\t\t\t\t</SetAttribute>");
         addLineComment();
         
         if (!input.readNextToken(";"))
            InputError("Expecting ; to follow an attribute setting");
      }
   }

   /**
    * Usage: GrammarConverter <input> <output.xml>
    */
   public static void main(String[] args)
   {
      // Exactly two arguments are required; otherwise usage is printed and the JVM exits with
      // status 1.
      if (args.length != 2) {
         System.err.println("Usage: java -cp CiderCore-0.3.1.jar au.edu.fendatix.csse.tonyj.cider.compiler.GrammarConverter <input> <output.xml>");
         System.exit(1);
      }
      new GrammarConverter(args[0], args[1]).convert();
   }
}
