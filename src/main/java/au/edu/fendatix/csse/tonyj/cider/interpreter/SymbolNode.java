package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * A SymbolNode is the place of one GrammarSymbol in the parse forest. It knows
 * the production that produced the symbol (null for a terminal symbol) and the
 * production that uses the symbol as input (null while the symbol is a root).
 */

class SymbolNode
{
	private GrammarSymbol symbol;
	private Interpreter interpreter;
	private ProductionNode producedBy;
	private ProductionNode usedBy;

	SymbolNode(GrammarSymbol symbol, Interpreter interpreter, ProductionNode producedBy)
	{
		this.symbol = symbol;
		this.interpreter = interpreter;
		this.producedBy = producedBy;
	}

	GrammarSymbol getSymbol()
	{
		return symbol;
	}

	Interpreter getInterpreter()
	{
		return interpreter;
	}

	void setInterpreter(Interpreter interpreter)
	{
		this.interpreter = interpreter;
	}

	ProductionNode producedBy()
	{
		return producedBy;
	}

	ProductionNode usedBy()
	{
		return usedBy;
	}

	void setUsedBy(ProductionNode usedBy)
	{
		this.usedBy = usedBy;
	}

	/**
	 * Registers the symbol with this node; the symbol's own registerSymbol adds
	 * its constraint variables to the interpreter's solver.
	 */
	boolean register()
	{
		return symbol.registerSymbol(this);
	}

	boolean deregister()
	{
		return symbol.deregisterSymbol();
	}
}
