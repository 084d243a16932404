package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.io.PrintStream;
import java.util.Set;

/**
 * A ProductionRecord is one match of a production rule: the symbols it binds
 * and the flags that say which of its constraints and attributes must be
 * checked again. Each production of a grammar has a generated subclass.
 */

abstract class ProductionRecord
{
	/**
	 * True when no constraint or attribute of the record waits to be checked.
	 */
	public abstract boolean isUpToDate();

	/**
	 * Recomputes the attributes flagged for update; true if any was updated.
	 */
	public abstract boolean updateSymbolAttributes(Interpreter interpreter);

	/**
	 * Rechecks the flagged constraints; false when the production no longer holds.
	 */
	public abstract boolean reevaluateProduction(ParseForest forest);

	/**
	 * Flags every constraint and attribute of the record to be checked again.
	 */
	public abstract void fullRecheck();

	/**
	 * Makes the record live again, when undo gives back its removed production.
	 */
	public abstract void revive();

	public abstract void print(PrintStream stream);

	/**
	 * Gives back the input symbol attributes that the production had set.
	 */
	public abstract void reinitializeInputSymbols(Interpreter interpreter);

	public abstract Set getOutputSymbols();

	public abstract Set getOutputSymbolNodes();

	public abstract Set getInputSymbolNodes();

	public abstract void symbolAdded(GrammarSymbol symbol);

	public abstract void symbolRemoved(GrammarSymbol symbol);

	public abstract void symbolModified(GrammarSymbol symbol, int attribute);

	/**
	 * Adds the record's own constraints to the solver; false if the solver refused one.
	 */
	public abstract boolean addSolverConstraints(Interpreter interpreter);

	public abstract void removeSolverConstraints(Interpreter interpreter);
}
