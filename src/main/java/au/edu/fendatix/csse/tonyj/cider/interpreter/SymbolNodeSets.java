package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.io.PrintStream;
import java.util.Set;

/**
 * SymbolNodeSets indexes SymbolNodes by symbol type. Each grammar has its own
 * generated implementation, which files a node under its concrete type and
 * every abstract type that the type extends.
 */

interface SymbolNodeSets
{
	void print(PrintStream stream);

	void setInterpreter(Interpreter interpreter);

	/**
	 * Returns a new Set of the symbols of every node held.
	 */
	Set getSymbols();

	void clear();

	void add(SymbolNode node);

	void addAll(SymbolNodeSets nodes);

	void remove(SymbolNode node);

	boolean contains(SymbolNode node);
}
