package au.edu.fendatix.csse.tonyj.cider.compiler;

/**
* This class allows for the translation of a sub-component of a
* Cider grammar file into the equivalent XML definition.  This is a straight translation,
* so aside from adding white space there should be no other changes made.
*
* This converter assumes that the input file exists.  It will create the output file.
*/
public class TransformationConverter extends BaseConverter {

	/**
	* Initialise this instance with the names of the input file to read and the output
	* file to create.
	* @param inputFilename Name of the file to open and read.
	* @param outputFilename Name of the file to create and write the resulting information in to.
	*/
	public TransformationConverter(String inputFilename, String outputFilename) {
		super(inputFilename, outputFilename);
	}

	/**
	* Convery the text contained in the provided input filename into the new grammar xml format.
	*/
	public void convert() {
		this.output.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		this.output.println("<!DOCTYPE Cider SYSTEM \"Cider-0.3.1.dtd\" >");
		this.output.println("");
		this.output.println("<Cider>");
		this.output.println("<Transformations>");
		this.output.println("");

		 // Each pass reads one "name : type" definition; isEndOfFile also skips blank and comment
		 // lines between definitions.
		 while(!this.input.isEndOfFile()) {
			processTransformationDefinition();
		} 

		this.output.println("</Transformations>");
		this.output.println("</Cider>");
		this.output.println("");
	}

	/**
	* Copy a transformation definition from the input file into an xml transformation definition.
	*/
	private void processTransformationDefinition() {
		String transformationName;
		String transformationType;
	 
		// Expected form is name : type { ... }, where type is one of the three handled below.
		transformationName = this.input.readStandardToken();
		if (!this.input.readNextToken(":")) {
			InputError("Expecting : to follow the transformation name");
		}
		transformationType = this.input.readStandardToken();

		if (transformationType.equals("transformation")) {
			processTransformation(transformationName);
		} else if (transformationType.equals("disjunction")) {
			processDisjunction(transformationName);
		} else if(transformationType.equals("compound_transformation")) {
			processCompoundTransformation(transformationName);
		} else {
			InputError("Unknown transformation type: " + transformationType);
		}
	}

	/**
	* Convert a transformation definition from the provided input file.
	* @param transformationName Name of the individual transformation definition
	* to be translated.
	*/
	private void processTransformation(String transformationName) {
		if (!this.input.readNextToken("{")) {
			InputError("Expecting { following a \"transformation\" declaration");
		}

		this.output.println("	<Transformation name=\"" + transformationName + "\" >");
		this.output.println("		<InputSymbols>");	
		// A transformation with no input symbols goes straight to "where"; otherwise symbols are
		// comma separated. isNextToken only peeks, so "where" is left for processConstraintSet.
		if (!this.input.isNextToken("where")) {
			processSymbol("			");
			while (this.input.readNextToken(",")) {
				processSymbol("			");
			}
		}
		this.output.println("		</InputSymbols>");

		// The sections must come in this order: input symbols, constraint set, optional apply,
		// optional solver_constraints.
		addLineComment();
		processConstraintSet("			");

		processApplyActions();
		processSolverConstraints();

		if (!this.input.readNextToken("}")) {
			InputError("Expecting } to conclude a \"transformation\" declaration");
		}

		this.output.println("	</Transformation>");
		addLineComment();

		this.output.println("");
	}

	/**
	* Convert a disjunction definition from the provided input file.
	* @param disjunctionName Name of the individual disjunction definition
	* to be translated.
	*/
	private void processDisjunction(String disjunctionName) {
		if (!this.input.readNextToken("{")) {
			InputError("Expecting { following a \"disjunction\" declaration");
		}

		this.output.println("	<Disjunction name=\"" + disjunctionName + "\" >");

		// Components are separated by '|' and the list must end with ';' before the closing '}'.
		processComponent("		");
		while (this.input.readNextToken("|")) {
			processComponent("		");
		}

		if (!this.input.readNextToken(";")) {
			InputError("Expecting ; to conclude disjunction list;");
		}

		if (!this.input.readNextToken("}")) {
			InputError("Expecting } to conclude a \"disjunction\" declaration");
		}

		this.output.println("	</Disjunction>");
		addLineComment();

		this.output.println("");
	}

	/**
	* Convert a compound transformation definition from the provided input file.
	* @param transformationName Name of the individual compound transformation definition
	* to be translated.
	*/
	private void processCompoundTransformation(String transformationName) {
		String partial;
		String expression;

		if (!this.input.readNextToken("{")) {
			InputError("Expecting { following a \"compound_transformation\" declaration");
		}

		this.output.println("	<CompoundTransformation name=\"" + transformationName + "\" >");

		expression = "";
		// Rebuilds the expression with single spaces between items, e.g. "(a | b!)* ;" becomes "(
		// a | b! ) *" after trim. A '!' attaches to the preceding name with no space.
		while (!this.input.readNextToken(";")) {
			// The end-of-file sentinel never matches ';', so it is tested here to keep the scan
			// from running past the file.
			if (this.input.isNextToken(TextInputFile.EOF)) {
				InputError("EOF reached in the \"compound_transformation\" declaration");
			}

			// Punctuation is tried before readStandardToken, which rejects these characters.
			if (this.input.readNextToken("(")) {
				expression += "( ";
			} else if (this.input.readNextToken(")")) {
				expression += ") ";
			} else if (this.input.readNextToken("*")) {
				expression += "* ";
			} else if (this.input.readNextToken("|")) {
				expression += "| ";
			} else {
				partial = expression + this.input.readStandardToken();
				if (this.input.readNextToken("!")) {
					expression = partial + "! ";
				} else {
					expression = partial + " ";
				}
			}
		}

		new RegExpXMLWriter(expression.trim()).write(this.output);

		if (!this.input.readNextToken("}")) {
			InputError("Expecting } to conclude a \"compound_transformation\" declaration");
		}

		this.output.println("	</CompoundTransformation>");
		addLineComment();

		this.output.println("");
	}

	/**
	* Translate a sub-component declaration from the provided ctx style input file into xml format.
	* @param indent Specific amount of space to place before the new Component tag
	*/
	private void processComponent(String indent) {
		String componentName;

		componentName = this.input.readStandardToken();

		// A '!' directly after the name marks the component as parallel.
		if (this.input.readNextToken("!")) {
			this.output.println(indent + "<Component name=\"" + componentName + "\" parallel=\"true\" />");
		} else {
			this.output.println(indent + "<Component name=\"" + componentName + "\" parallel=\"false\" />");
		}
	}

	/**
	* Process any action that relate to the apply section of a transformation definition.
	*/
	private void processApplyActions() {
		// An absent apply section still writes an empty ApplyActions element, whereas an absent
		// solver_constraints section writes nothing.
		if (!this.input.readNextToken("apply")) {
			/* There is nothing to do if the next token is not apply */
			this.output.println("		<ApplyActions />");
			return;
		}

		if (!this.input.readNextToken("{")) {
			InputError("Expecting { following an \"apply\" declaration");
		}

		this.output.println("		<ApplyActions>");
		while (!this.input.readNextToken("}")) {
			if (this.input.isNextToken(TextInputFile.EOF)) {
				InputError("EOF reached in the \"apply\" declaration");
			}

			// Each action begins with a literal tag that readNextToken consumes whole, brackets
			// included.
			if (this.input.readNextToken("(nts)")) {
				processNewTerminalSymbol();
			} else if (this.input.readNextToken("(ap)")) {
				processApplyProduction();
			} else if (this.input.readNextToken("(set)")) {
				processSetAttribute();
			} else {
				InputError("Unknown action listed in the \"apply\" declaration");
			}

			addLineComment();
		}
		this.output.println("		</ApplyActions>");
	}

	/**
	* Translate a new terminal symbol declaration from the provided ctx style input file into xml format.
	*/
	private void processNewTerminalSymbol() {
		String symbolName;
		String symbolType;

		symbolName = this.input.readStandardToken();
		if (!this.input.readNextToken(":")) {
			InputError("Expecting : to follow symbol name in a \"(nts)\" declaration");
		}

		symbolType = this.input.readStandardToken();
		if (!this.input.readNextToken("(")) {
			InputError("Expecting ( to follow symbol type in a \"(nts)\" declaration");
		}

		this.output.println("			<NewTerminalSymbol type=\"" + symbolType + "\" name=\"" + symbolName + "\" >");
		while (!this.input.readNextToken(")")) {
			if (this.input.isNextToken(TextInputFile.EOF)) {
				InputError("EOF reached in the \"(nts)\" declaration");
			}
			
			this.output.println(getArgument("				"));
			// Arguments are comma separated; a comma is consumed when present, so a trailing comma
			// before ')' is also accepted.
			if (!this.input.isNextToken(",") && !this.input.isNextToken(")")) {
				InputError("New terminal symbol argument must be followed by either a , or ) character");
			}
			this.input.readNextToken(",");
		}
		if (!this.input.readNextToken(";")) {
			InputError("Expecting ; to conclude a \"(nts)\" declaration");
		}
		this.output.println("			</NewTerminalSymbol>");
	}

	/**
	* Translate an apply production declaration from the provided ctx style input file into xml format.
	*/
	private void processApplyProduction() {
		String productionName;
		String symbolName;
		String label;

		productionName = this.input.readStandardToken();
		this.output.println("			<ApplyProduction name=\"" + productionName + "\" >");

		/* Defaults to none of the new symbols being used within the apply production. */
		if (this.input.readNextToken("using")) {
			if (!this.input.readNextToken("(")) {
				InputError("Expecting ( to follow a \"using\" declaration");
			}

			while (!this.input.readNextToken(")")) {
				if (this.input.isNextToken(TextInputFile.EOF)) {
					InputError("EOF reached in the \"using\" declaration");
				}

				// Since '-' is a token character, the label needs whitespace before '->', or the
				// '-' is read into the label and the arrow is not found.
				label = this.input.readStandardToken();
				if (this.input.readNextToken("->")) {
					symbolName = this.input.readStandardToken();
					this.output.println("				<SetSymbol name=\"" + symbolName + "\" use=\"" + label + "\" />");
				} else if (this.input.readNextToken("<-")) {
					symbolName = this.input.readStandardToken();
					this.output.println("				<GetSymbol name=\"" + symbolName + "\" label=\"" + label + "\" />");
				} else {
					InputError("Expecting -> or <- after symbol name in \"using\" declaration");
				}

				if (!this.input.isNextToken(",") && !this.input.isNextToken(")")) {
					InputError("Apply production \"using\" argument must be followed by either a , or ) character");
				}
				this.input.readNextToken(",");
			}
		}

		if (!this.input.readNextToken(";")) {
			InputError("Expecting ; to conclude an \"(ap)\" declaration");
		}

		this.output.println("			</ApplyProduction>");
	}

	/**
	* Translate a set attribute  declaration from the provided ctx style input file into xml format.
	*/
	private void processSetAttribute() {
		String attributeName;

		attributeName = this.input.readStandardToken();
		// ':=' is matched as one token; a bare ':' is not accepted here.
		if (!this.input.readNextToken(":=")) {
			InputError("Expecting := to follow attribute name in a \"(set)\" declaration");
		}

		this.output.println("			<SetAttribute name=\"" + attributeName + "\" >");	
		this.output.println(getArgument("				"));

		if (!this.input.readNextToken(";")) {
			InputError("Expecting ; to conclude a \"(set)\" declaration");
		}
		this.output.println("			</SetAttribute>");
	}

	/**
	* Maintain the input to the XML output of the solver constraints
	*/
	private void processSolverConstraints() {
		// Optional section; when absent, no AddSolverConstraints element is written.
		if (!this.input.readNextToken("solver_constraints")) {
			/* There is nothing to do if the next token is not solver_constraints */
			return;
		}

		if (!this.input.readNextToken("{")) {
			InputError("Expecting { following a \"solver_constraints\" declaration");
		}

		this.output.println("		<AddSolverConstraints>");
		while (!this.input.readNextToken("}")) {
			if (this.input.isNextToken(TextInputFile.EOF)) {
				InputError("EOF reached in the \"solver_constraints\" declaration");
			}

			processConstraint("			");
		}
		this.output.println("		</AddSolverConstraints>");
	}

	/**
	 * Usage: TransformationConverter <input> <output.xml>
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: java -cp CiderCore-0.3.1.jar au.edu.fendatix.csse.tonyj.cider.compiler.TransformationConverter <input> <output.xml>");
			System.exit(1);
		}
		new TransformationConverter(args[0], args[1]).convert();
	}
}
