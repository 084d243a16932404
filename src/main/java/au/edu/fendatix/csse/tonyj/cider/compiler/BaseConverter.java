package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Contains code useful to all converters. The two concrete converter
 * classes are derived from this class.
 */
abstract class BaseConverter
{
	protected TextInputFile input;
	protected PrintWriter output;

	/**
	 * Opens the input and output files.
	 */
	public BaseConverter(String inFileName, String outFileName)
	{
		// Create the input file object
		input = new TextInputFile(inFileName);
		// Open the output file
		try {
			output = new PrintWriterNL(new FileWriter(outFileName), true);
		} catch (IOException e) {
			Error.die(this, "Could not create the file: " + outFileName);
		}
	}

	/**
	 * Pure virtual function to perform the conversion.
	 */
	public abstract void convert();

	/**
	 * Generates a fatal error about a problem with the input file.
	 */
	protected void InputError(String s)
	{
		// The message is suffixed with the current position, e.g. "Expecting ;: line 12 of file
		// x".
		Error.die(this, s + ": line " + input.getLineNumber() + " of file "
				+ input.getFilename());
	}

	/**
	 * Adds an XML comment indicating the original source of the output
	 * in the input file.
	 */
	protected void addLineComment()
	{
		// Records the input line reached when this is called, which is after the construct has
		// been read.
		output.println("\t <!-- Corresponding position in input file \""
				+ input.getFilename() + "\": line " + input.getLineNumber()
				+ " -->");
	}

	/**
	 * Returns the argument assigned to an equals declaration.
	 */
	protected String readEqualsString(String keyword)
	{
		// Expects the form keyword = "text" ; in that order and returns the quoted text.
		if (!input.readNextToken(keyword))
			InputError("Expecting \"" + keyword + "\" to be defined");
		if (!input.readNextToken("="))
			InputError("Expecting = to follow \"" + keyword + "\"");
		String retval = input.readQuoteString();
		if (!input.readNextToken(";"))
			InputError("Expecting \";\" to follow \"" + keyword + "\" value");
		return retval;
	}

	/**
	 * Extract and output a symbol declaration.
	 */
	protected void processSymbol(String prefix)
	{
		// The form is name : type, with an optional trailing * for a set. "s : Box*" gives
		// <SymbolSet type="Box" name="s" />.
		String symName = input.readStandardToken();
		// Check for the colon joining the name to the type
		if (!input.readNextToken(":"))
			InputError("Expecting : to follow a symbol name declaration");
		// Get the type
		String symType = input.readStandardToken();
		if (input.readNextToken("*"))
			// It is a set of symbols
			output.println(prefix + "<SymbolSet type=\"" + symType + "\" name=\""
					+ symName + "\" />");
		else
			// It is a single symbol
			output.println(prefix + "<Symbol type=\"" + symType + "\" name=\""
					+ symName + "\" />");
	}

	/**
	 * Extracts and outputs a constraint set ("where" declaration).
	 */
	protected void processConstraintSet(String prefix)
	{
		// Check for start of where clause
		if (!input.readNextToken("where"))
			InputError("Expecting a \"where\" declaration");
		// Check for a "true" token allowing an empty constraint set
		if (input.readNextToken("true")) {
			// "where true;" writes nothing: no empty ConstraintSet and no line comment.
			if (!input.readNextToken(";"))
				InputError("Expecting ; to follow a \"where true\" declaration");
			return;
		}
		// We have a non-empty constraint set, look for opening curly brace
		if (!input.readNextToken("{"))
			InputError("Expecting { or \"true\" to follow \"where\"");
		// Allocate output for constraint set opening
		output.println(prefix + "<ConstraintSet>");
		// Read constraints until we reach the closing curly brace
		while (!input.readNextToken("}")) {
			// Check for the end of the file
			if (input.isNextToken(TextInputFile.EOF))
				InputError("EOF reached in the \"where\" declaration");
			// Read a constraint
			processConstraint(prefix + "\t");
		}
		// Allocate output for constraint set closure
		output.println(prefix + "</ConstraintSet>");
		addLineComment();
	}

	/**
	 * Extracts and outputs a constraint.
	 */
	protected void processConstraint(String prefix)
	{
		// Check for an @sc declaration
		if (input.readNextToken("@sc")) {
			// Output the a solver constraint opening tag
			String stmp = prefix + "<SolverConstraint ";
			// Check for a weight declaration
			if (input.readNextToken("[")) {
				// Output the weight
				stmp += "weight=\"" + input.readStandardToken() + "\" ";
				if (!input.readNextToken("]"))
					InputError("Expecting ] to close the solver constraint weight");
			}

			// Get the required tolerance value and the solver constraint text

			if (!input.readNextToken("("))
				InputError("Expecting ( to follow a \"@sc\" declaration");
			// Output the remainder of the solver constraint opening tag
			stmp += "tolerance=\"" + input.readStandardToken() + "\" >";
			// Check for the comma after the tolerance
			if (!input.readNextToken(","))
				InputError("Expecting , to follow the solver constraint tolerance value");
			// Output start of solver constraint
			output.print(stmp);
			// Finally, output the solver constraint text
	
			output.print(input.readQuoteString());

			// The closing tag is written before the ")" and ";" are checked.
			output.println("</SolverConstraint>");		    // Output solver constraint closure tag

			// Check for final outer bracket
			if (!input.readNextToken(")"))
				InputError("Expecting ) to close a \"@sc\" declaration");
			if (!input.readNextToken(";"))
				InputError("Expecting ; at the end of a constraint declaration");
		}
		else {
			// Start the constraint
			output.println(prefix + "<Constraint>");
			// There are several possible constraint types
			// See if we have an "exists" statement
			if (input.readNextToken("exists")) {
				// Yes, allocate the start exists tag
				output.println(prefix + "\t<Exists>");
				// Output the symbol being tested
				processSymbol(prefix + "\t\t");
				// Make sure the symbol wasn't a set
				if (input.isNextToken(","))
					InputError("Only one symbol can be specified per \"exists\" declaration");
				// Get the enclosed constraint set
				processConstraintSet(prefix + "\t\t");
				// Allocate the end exists tag
				output.println(prefix + "\t</Exists>");
			}
			// Check for a "not_exists" statement
			else if (input.readNextToken("not_exists")) {
				// Yes,  Allocate start of not_exists tag
				output.println(prefix + "\t<NotExists>");
				// Output the symbol being tested for non-existence
				processSymbol(prefix + "\t\t");
				// Make sure this symbol was not a set
				if (input.isNextToken(","))
					InputError("Only one symbol can be specified per \"not_exists\" declaration");
				// Read and output the sub-constraint test set
				processConstraintSet(prefix + "\t\t");
				// Allocate end of not_exists tag
				output.println(prefix + "\t</NotExists>");
			}
			// If not, get the first comparison argument
			else {
				// Get the first comparison argument
				String arg1 = getArgument(prefix + "\t\t");
				// Two-character operators are tried before their one-character prefixes > and <.
				// The word operators eq and ne map to object comparisons.
				String comp = "";
				// Find the comparison operand
				if (input.readNextToken("=="))
					comp = "EQ";
				else if (input.readNextToken("!="))
					comp = "NEQ";
				else if (input.readNextToken(">="))
					comp = "GEQ";
				else if (input.readNextToken("<="))
					comp = "LEQ";
				else if (input.readNextToken(">"))
					comp = "GT";
				else if (input.readNextToken("<"))
					comp = "LT";
				else if (input.readNextToken("eq"))
					comp = "ObjectEQ";
				else if (input.readNextToken("ne"))
					comp = "ObjectNEQ";
				else
					InputError("Expecting a comparison operator in a constraint declaration");

				// Allocate the opening tag of this relationship
				output.println(prefix + "\t<" + comp + ">");
				// Output the first argument, then process the second argument
				output.println(arg1);
				// arg1 was read before the operator because the opening tag needs the operator.
				// The second argument is read only after that tag is written.
				output.println(getArgument(prefix + "\t\t"));
				// Allocate the end tag of this relationship
				output.println(prefix + "\t</" + comp + ">");
				// Check for final semi-colon
				if (!input.readNextToken(";"))
					InputError("Expecting ; at the end of a constraint declaration");
			}
			// Allocate end of constraint tag
			output.println(prefix + "</Constraint>");
		}
		addLineComment();
	}

	/**
	 * Creates an argument markup (AttributeValue, FunctionValue, etc).
	 */
	protected String getArgument(String prefix)
	{
		// Checks run in this order: quoted constant, true/false/null, number, @java, function
		// call, then symbol or attribute. A single-quoted 'a' keeps its quotes inside a
		// double-quoted XML value, value="'a'", and a double-quoted one the other way round.
		String retstr = "";
		// Check for a single quote argument
		if (input.isNextToken("'"))
			return prefix + "<ConstantValue value=\"'" + input.readQuoteString()
					+ "'\" />";
		else if (input.isNextToken("\""))
			return prefix + "<ConstantValue value='\"" + input.readQuoteString()
					+ "\"' />";
		else {
			// Get the next token
			String token = input.readStandardToken();
			// Check for a boolean or null constant
			if (token.equals("true") || token.equals("false") || token.equals("null"))
				return prefix + "<ConstantValue value=\"" + token + "\" />";
			else {
				// See if it is a number
				try {
					// Any token Double.valueOf accepts counts as a number, including forms such as
					// "1e3", "NaN" and "Infinity".
					Double.valueOf(token);
					// If we get here, yup, it is a number
					return prefix + "<ConstantValue value=\"" + token + "\" />";
				} catch (NumberFormatException e) {
					// Nope, not a number
				}
				// Check for @java form "@java( 'xyz' )"
				if (token.equals("@java")) {
					if (!input.readNextToken("("))
						InputError("Expecting ( to follow a \"@java\" declaration");
					// The @java text is written without its surrounding quotes, unlike a plain
					// quoted constant.
					if (input.isNextToken("'"))
						retstr = prefix + "<ConstantValue value=\"" + input.readQuoteString()
								+ "\" />";
					else if (input.isNextToken("\""))
						retstr = prefix + "<ConstantValue value='" + input.readQuoteString()
								+ "' />";
					else
						InputError("Expecting a string inside quotation marks inside a \"@java\" declaration");
					if (!input.readNextToken(")"))
						InputError("Expecting ) at the end of a \"@java\" declaration");
					return retstr;
				}
				// Look for an opening parenthesis of a function call
				else if (input.readNextToken("(")) {
					// Get the function name
					retstr = prefix + "<FunctionValue name=\"" + token + "\" >\n";
					// "f()" gives only the opening and closing tags. The first argument needs no
					// comma, and every later one must be preceded by one.
					if (!input.isNextToken(")")) {
						// Process the first argument
						retstr += getArgument(prefix + "\t") + "\n";
					}
					// Process any more arguments until the closing parenthesis
					while (!input.readNextToken(")")){
						// Check for argument linker
						if (!input.readNextToken(","))
							InputError("Expecting a , between function arguments");
						// Process the next argument
						retstr += getArgument(prefix + "\t") + "\n";
					}
					// Found the end of the argument list, return retstr
					return retstr + prefix + "</FunctionValue>";
				}
				else {
					// Not a function, just an attribute or a symbol
					if (token.indexOf('.') == -1)
						return prefix + "<SymbolValue name=\"" + token + "\" />";
					else
						return prefix + "<AttributeValue name=\"" + token + "\" />";
				}
			}
		}
	}

	/**
	 * Extracts and outputs a constraint expression.
	 */
	protected void processConstraintExpression(String prefix)
	{
		// Make sure it is a constraint expression declaration
		if (!input.readNextToken("@ce"))
			InputError("Expecting \"@ce\" to define a constraint expression");
		if (!input.readNextToken("("))
			InputError("Expecting ( to follow a \"@ce\" declaration");
		// The expression text is copied verbatim between the tags.
		output.print(prefix + "<ConstraintExpression>"); // Allocate opening tag
		output.print(input.readQuoteString());	// Get and output the constraint expression
		output.println("</ConstraintExpression>");
		// Finally, check for the closing parenthesis
		if (!input.readNextToken(")"))
			InputError("Expecting ) to conclude a \"@ce\" declaration");
	}

	// Closes the output file when the converter is finalized
	public void finalize()
	{
		// output is null when the constructor did not create the file, so it is closed only if it
		// exists.
		if (output != null)
			output.close();
	}

}
