package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The ParseForest holds the symbols known to an interpreter and the productions
 * recognised over them. Every symbol has a SymbolNode; a symbol that no production
 * uses as input is a root. Production rules look for their inputs among the roots.
 * <p>
 * The forest tells the production records of added, removed and modified symbols,
 * records an undo action for each of its changes, and fires the interpreter's
 * symbol events. Rechecking the forest is left to the Interpreter.
 */

class ParseForest
{
	private Interpreter interpreter;
	private SymbolNodeSets allNodes;
	private SymbolNodeSets rootNodes;

	/**
	 * The live productions, in the order they were added: record to ProductionNode.
	 */
	private Map productions = new LinkedHashMap();

	/**
	 * The constraint variables of the symbols in the forest: variable to symbol.
	 */
	private Map variableSymbols = new HashMap();

	/**
	 * @param symbolNodeSetsClass the grammar's generated SymbolNodeSets class
	 */
	ParseForest(Interpreter interpreter, Class symbolNodeSetsClass) throws Exception
	{
		this.interpreter = interpreter;
		allNodes = (SymbolNodeSets) symbolNodeSetsClass.getDeclaredConstructor().newInstance();
		rootNodes = (SymbolNodeSets) symbolNodeSetsClass.getDeclaredConstructor().newInstance();
	}

	Interpreter getInterpreter()
	{
		return interpreter;
	}

	SymbolNodeSets getAllSymbolNodes()
	{
		return allNodes;
	}

	SymbolNodeSets getAllRootSymbolNodes()
	{
		return rootNodes;
	}

	Set getAllSymbols()
	{
		return allNodes.getSymbols();
	}

	/**
	 * Returns the symbol in the forest that owns the variable, or null.
	 */
	GrammarSymbol getSymbol(ConstraintVariable variable)
	{
		return (GrammarSymbol) variableSymbols.get(variable);
	}

	/**
	 * Returns the live ProductionNodes, as a copy that stays valid while the forest changes.
	 */
	Collection getProductionNodes()
	{
		return new ArrayList(productions.values());
	}

	// Symbols

	/**
	 * Adds a new terminal symbol as a root. False if the symbol is already registered.
	 */
	boolean addTerminalSymbol(GrammarSymbol symbol)
	{
		if (symbol.isRegistered()) return false;
		final SymbolNode node = new SymbolNode(symbol, interpreter, null);
		attach(node);
		announce(node);
		interpreter.addUndoAction(new UndoRecord() {
			public void undo() { removeSymbolNode(node); }
		});
		return true;
	}

	/**
	 * Removes a terminal symbol. The productions that used it are left for the
	 * next forest check, which finds them no longer valid.
	 */
	boolean removeTerminalSymbol(GrammarSymbol symbol)
	{
		SymbolNode node = symbol.getSymbolNode();
		if (!symbol.isTerminal() || (node == null) || !allNodes.contains(node)) return false;
		removeSymbolNode(node);
		return true;
	}

	/**
	 * Removes the symbol, the production that produced it with all of that
	 * production's outputs, and in turn the subtrees of its inputs.
	 */
	boolean removeSubTree(GrammarSymbol root)
	{
		SymbolNode node = root.getSymbolNode();
		if ((node == null) || !allNodes.contains(node)) return false;
		ProductionNode production = node.producedBy();
		if (production == null)
		{
			removeSymbolNode(node);
			return true;
		}
		removeProduction(production.getRecord());
		for (Iterator i = production.getInputSymbolNodes().iterator(); i.hasNext();)
			removeSubTree(((SymbolNode) i.next()).getSymbol());
		return true;
	}

	/**
	 * True when the candidate is the root or lies in the subtree that the root was built from.
	 */
	boolean inSubTree(GrammarSymbol candidate, GrammarSymbol root)
	{
		if (candidate == root) return true;
		SymbolNode node = root.getSymbolNode();
		if ((node == null) || (node.producedBy() == null)) return false;
		for (Iterator i = node.producedBy().getInputSymbolNodes().iterator(); i.hasNext();)
			if (inSubTree(candidate, ((SymbolNode) i.next()).getSymbol())) return true;
		return false;
	}

	/**
	 * Tells every live production record, and the undo list, that an attribute changed.
	 */
	void symbolModified(final GrammarSymbol symbol, final int attributeIdentifier, final Object oldValue)
	{
		for (Iterator i = new ArrayList(productions.keySet()).iterator(); i.hasNext();)
			((ProductionRecord) i.next()).symbolModified(symbol, attributeIdentifier);
		interpreter.addUndoAction(new UndoRecord() {
			public void undo() { symbol.restoreAttributeValue(attributeIdentifier, oldValue); }
		});
	}

	// Productions

	/**
	 * Accepts a fully bound record whose inputs are all roots of the forest: its
	 * output symbols join the forest and its constraints the solver. False, with
	 * the forest as it was, when an input is no longer a root or the solver
	 * refuses a constraint. The symbol sets change only once the solver has
	 * accepted, because the production rules walk them while they call this.
	 */
	boolean addProduction(ProductionRecord record)
	{
		Set inputs = record.getInputSymbolNodes();
		for (Iterator i = inputs.iterator(); i.hasNext();)
		{
			SymbolNode input = (SymbolNode) i.next();
			if ((input == null) || !rootNodes.contains(input)) return false;
		}
		final ProductionNode production = new ProductionNode(record, inputs);
		for (Iterator i = record.getOutputSymbols().iterator(); i.hasNext();)
			production.getOutputSymbolNodes().add(new SymbolNode((GrammarSymbol) i.next(), interpreter, production));
		productions.put(record, production);
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			((SymbolNode) i.next()).register();
		if (!record.addSolverConstraints(interpreter))
		{
			productions.remove(record);
			record.removeSolverConstraints(interpreter);
			for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
				((SymbolNode) i.next()).deregister();
			return false;
		}
		link(production);
		announceOutputs(production);
		interpreter.addUndoAction(new UndoRecord() {
			public void undo() { removeProduction(production.getRecord()); }
		});
		return true;
	}

	/**
	 * Removes a production: its constraints leave the solver, its outputs leave
	 * the forest and its inputs become roots again.
	 */
	void removeProduction(ProductionRecord record)
	{
		final ProductionNode production = (ProductionNode) productions.get(record);
		if (production == null) return;
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			unindex((SymbolNode) i.next());
		record.removeSolverConstraints(interpreter);
		unlink(production);
		record.reinitializeInputSymbols(interpreter);
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			retract((SymbolNode) i.next());
		interpreter.addUndoAction(new UndoRecord() {
			public void undo() { restoreProduction(production); }
		});
	}

	private void restoreProduction(ProductionNode production)
	{
		production.getRecord().revive();
		link(production);
		production.getRecord().addSolverConstraints(interpreter);
		announceOutputs(production);
	}

	// Helpers

	/**
	 * Registers the node's symbol and files the node; it is a root unless a live production uses it.
	 */
	private void attach(SymbolNode node)
	{
		node.register();
		allNodes.add(node);
		if ((node.usedBy() == null) || !productions.containsValue(node.usedBy()))
			rootNodes.add(node);
	}

	/**
	 * Deregisters the node's symbol and takes the node out of the symbol sets.
	 */
	private void detach(SymbolNode node)
	{
		node.deregister();
		allNodes.remove(node);
		rootNodes.remove(node);
	}

	private void index(SymbolNode node)
	{
		for (Iterator i = node.getSymbol().getConstraintVariables().iterator(); i.hasNext();)
			variableSymbols.put(i.next(), node.getSymbol());
	}

	private void unindex(SymbolNode node)
	{
		for (Iterator i = node.getSymbol().getConstraintVariables().iterator(); i.hasNext();)
			variableSymbols.remove(i.next());
	}

	/**
	 * Makes a symbol that has just joined the forest known to the records and the listeners.
	 */
	private void announce(SymbolNode node)
	{
		index(node);
		for (Iterator i = new ArrayList(productions.keySet()).iterator(); i.hasNext();)
		{
			ProductionRecord record = (ProductionRecord) i.next();
			if ((node.producedBy() == null) || (record != node.producedBy().getRecord()))
				record.symbolAdded(node.getSymbol());
		}
		interpreter.launchSymbolAddedEvent(node.getSymbol());
	}

	private void announceOutputs(ProductionNode production)
	{
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			announce((SymbolNode) i.next());
	}

	/**
	 * Tells the records and the listeners that a symbol has left the forest.
	 */
	private void retract(SymbolNode node)
	{
		for (Iterator i = new ArrayList(productions.keySet()).iterator(); i.hasNext();)
			((ProductionRecord) i.next()).symbolRemoved(node.getSymbol());
		interpreter.launchSymbolRemovedEvent(node.getSymbol());
	}

	private void removeSymbolNode(final SymbolNode node)
	{
		unindex(node);
		detach(node);
		retract(node);
		interpreter.addUndoAction(new UndoRecord() {
			public void undo() { attach(node); announce(node); }
		});
	}

	private void link(ProductionNode production)
	{
		productions.put(production.getRecord(), production);
		for (Iterator i = production.getInputSymbolNodes().iterator(); i.hasNext();)
		{
			SymbolNode input = (SymbolNode) i.next();
			input.setUsedBy(production);
			rootNodes.remove(input);
		}
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			attach((SymbolNode) i.next());
	}

	private void unlink(ProductionNode production)
	{
		productions.remove(production.getRecord());
		for (Iterator i = production.getOutputSymbolNodes().iterator(); i.hasNext();)
			detach((SymbolNode) i.next());
		for (Iterator i = production.getInputSymbolNodes().iterator(); i.hasNext();)
		{
			SymbolNode input = (SymbolNode) i.next();
			input.setUsedBy(null);
			if (allNodes.contains(input)) rootNodes.add(input);
		}
	}

	void print(PrintStream stream)
	{
		stream.println("Symbols:");
		allNodes.print(stream);
		stream.println("Productions:");
		for (Iterator i = productions.keySet().iterator(); i.hasNext();)
			((ProductionRecord) i.next()).print(stream);
	}
}
