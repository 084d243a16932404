package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariable;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariableEvent;
import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintVariableListener;
import au.edu.fendatix.csse.tonyj.cider.layout.ForceDirectedGraph;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * The Interpreter class is the base class for the 'real' Interpreter classes.
 * The methods of this class are responsible for the manipulation of the parse
 * forest (graph) including incremental parsing and manipulation of the underlying
 * constraint store.  This class should not be directly instantiated.
 */
public abstract class Interpreter implements ConstraintVariableListener
{
	// Constants
	public final static String VERSION = "0.3.1";


	/**
	 * The forest field holds the graph representing the grammar.
	 * @see checkForest
	 */

	protected ParseForest forest;

	/**
	 * The solver field holds the constraint solver used when resolving constraints.
	 * @see solve
	 */

	protected ConstraintSolver solver;

	/**
	 * The solverClass field holds a Class object that is used to create the solver.
	 */

	protected Class solverClass;

	/**
	 * The autoForestChecking field indicates whether the forest should
	 * be rechecked automatically when changes are made to grammar symbols.
	 * @see checkForest
	 */

	protected boolean autoForestChecking = true;

	/**
	 * The forestBeingChecked field is set to true whilst the checkForest method is
	 * running.  Calls to checkForest made while the forestBeingChecked is true, and in
	 * the same thread, will be ignored.
	 */
	 
	protected boolean forestBeingChecked = false;


	/**
	 * The autoConstraintSolving field indicates whether constraints should
	 * be solved when resolve or solve is called.
	 * @see solve
	 */

	private boolean autoConstraintSolving = true;

	/**
	 * The constraints field holds a Set of Constraint objects that have been added
	 * to the current grammar graph.
	 * @see addConstraint
	 * @see removeConstraint
	 */

	private Set constraints = new HashSet();

	// Interpreter Listeners

	/**
	 * The listeners field holds a Set of GrammarSymbolListener objects that
	 * will be notified when symbol modifications are made (i.e. a symbol added,
	 * deleted or modified).
	 */

	private Set listeners = new HashSet();

	// Utilities

	/**
	 * The jComponent field holds a reference to the JComponent that contains the
	 * symbols in this interpreter.
	 */

	private JComponent jComponent;

	/**
	 * The forceDirectedGraph field holds a reference to the ForceDirectedGraph object
	 * that is used by the interpreter for visual layout.
	 */

	private ForceDirectedGraph forceDirectedGraph;
	
	// Undo
	private boolean undoEnabled = false;
	private LinkedList undoList = new LinkedList();

	/**
	 * Interpreter constructor.  This constructor sets up the force directed
	 * layout used by the interpreter.
	 */

	Interpreter()
	{
		super();
		/* Create a new force-directed graph object and add it as a listener
		to this interpreter */

		this.forceDirectedGraph = new ForceDirectedGraph();
		// Arguments are in the order idealDistance, averageWeight, tension, as in
		// setForceDirectedLayoutParameters.
		this.forceDirectedGraph.setParameters(25.0,
											 400.0,
											 0.5);

		// Add the ForceDirectedGraph as a listener to this interpreter

		addGrammarSymbolListener(forceDirectedGraph);
	}

	// Visual layout

	public synchronized void applyForceDirectedLayout(int numlayoutIterations)
	{
		if (this.forceDirectedGraph != null)
		{
			Log.getLogger().info("Force Directed Layout called");
			forceDirectedGraph.applyVisualLayout(this,numlayoutIterations);
		}
	}

	public synchronized void setJComponent(JComponent jComponent)
	{
	    this.jComponent = jComponent;
	}

	public synchronized JComponent getJComponent()
	{
	    return jComponent;
	}

	public synchronized void setForceDirectedLayoutParameters(double idealDistance,
															 double averageWeight,
															 double tension)
	{
		if (forceDirectedGraph != null)
			forceDirectedGraph.setParameters(idealDistance,averageWeight,tension);
	}

	// Logging

	/**
	 * Sets the logging level for the logging framework built into the interpreter.
	 * @param level the required logging level
	 */

	public static void setLoggingLevel(Level level)
	{
		Log.getLogger().setLevel(level);
	}
	
	/**
	 * Sets the level of logging that will take place in the interpreter.  Valid values are
	 * as follows with earlier levels being more detailed than higher levels:
	 * 0 - Finest
	 * 1 - Finer
	 * 2 - Fine
	 * 3 - Config
	 * 4 - Info
	 * 5 - Warning
	 * 6 - Severe
	 * 7 - Off
	 * 8 - All
	 * @param  loggingLevel the required logging level
	 */
	 
	public static void setLoggingLevel(int loggingLevel)
	{
		if (loggingLevel == 0)
		{
			Log.getLogger().setLevel(Level.FINEST);
		}
		else if (loggingLevel == 1)
		{
			Log.getLogger().setLevel(Level.FINER);
		}
		else if (loggingLevel == 2)
		{
			Log.getLogger().setLevel(Level.FINE);
		}
		else if (loggingLevel == 3)
		{
			Log.getLogger().setLevel(Level.CONFIG);
		}
		else if (loggingLevel == 4)
		{
			Log.getLogger().setLevel(Level.INFO);
		}
		else if (loggingLevel == 5)
		{
			Log.getLogger().setLevel(Level.WARNING);
		}
		else if (loggingLevel == 6)
		{
			Log.getLogger().setLevel(Level.SEVERE);
		}
		else if (loggingLevel == 7)
		{
			Log.getLogger().setLevel(Level.OFF);
		}
		else if ((loggingLevel == 8) || (loggingLevel < 0) ||
			(loggingLevel > 8))
		{
			// Reached for 8 and for any value outside 0 to 8, such as -1 or 20.
			Log.getLogger().setLevel(Level.ALL);
		}
	}

	// Modifying the grammar

	public abstract void evaluateProductionRules();
	public abstract boolean applyTransformation(int productionIdentifier) throws IllegalArgumentException;
	public abstract boolean applyTransformationInParallel(int productionIdentifier) throws IllegalArgumentException;
	public abstract boolean applyTransformationWithMapping(int productionIdentifier, boolean hasLHS, Map mappings) throws IllegalArgumentException;

	public synchronized Set getAllSymbols()
	{
		return forest.getAllSymbols();
	}

	public synchronized boolean addTerminalSymbol(GrammarSymbol terminalSymbol)
	{
		// Non-terminal symbols are rejected without touching the forest.
		if (terminalSymbol.isTerminal())
		{
			if (forest.addTerminalSymbol(terminalSymbol))
			{
				if (autoForestChecking)
				{
					checkForest();
					// Production rules are evaluated only after checkForest has removed invalid
					// productions.
					evaluateProductionRules();
				}
				return true;
			}
		}
		return false;
	}

	public synchronized boolean removeTerminalSymbol(GrammarSymbol terminalSymbol)
	{
		if (terminalSymbol.isTerminal())
		{
		    // Suspend forest checking while the symbol is removed.
		    boolean old = autoForestChecking;
		    // Forest callbacks made during removal will not recheck a half-removed forest. The old
		    // setting is restored before the single check below.
		    autoForestChecking = false;
		    boolean done = forest.removeTerminalSymbol(terminalSymbol);
		     autoForestChecking = old;
			if (done)
			{
				if (autoForestChecking)
				{
					checkForest();
					evaluateProductionRules();
				}
				return true;
			}
		}
		return false;
	}

	public synchronized boolean removeSubTree(GrammarSymbol rootSymbol)
	{
	    // Suspend forest checking while the subtree is removed.
	    boolean old = autoForestChecking;
	    // Same suspension as in removeTerminalSymbol, for the same reason.
	    autoForestChecking = false;
	    boolean done = forest.removeSubTree(rootSymbol);
	    autoForestChecking = old;
		if (done)
		{
			if (autoForestChecking)
			{
				checkForest();
				evaluateProductionRules();
			}
			return true;
		}
		else
		{
			return false;
		}
	}
		
	// Solving constraints

	synchronized ConstraintSolver getConstraintSolver()
	{
	    return solver;
	}
	
	synchronized boolean addConstraint(Constraint constraint)
	{
		if (solver==null) return false;
		// The constraint is tracked and recorded for undo only when the solver accepts it.
		if (solver.addConstraint(constraint))
		{
			constraints.add(constraint);
			// The undo record is stored only while undo is enabled.
			addUndoAction(new UndoAddConstraint(forest,constraint));
			return true;
		}	else return false;
	}
	
	synchronized boolean removeConstraint(Constraint constraint)
	{
		if (solver==null) return false;
		// Only constraints added through this interpreter are passed to the solver for removal.
		if (constraints.contains(constraint) && solver.removeConstraint(constraint))
		{
		 	constraints.remove(constraint);
		 	addUndoAction(new UndoRemoveConstraint(forest,constraint));
		 	return true;
		}  else return false;
	}
	
	/**
	 * Returns the internal set itself, so changes made through it bypass the solver.
	 */
	Set getConstraints()
	{
	    return constraints;
	}
	
	/**
	 * resolve triggers the underlying ConstraintSolver to resolve the
	 * constraints.
	 */

	public synchronized void resolve()
	{
		// Does nothing, and does no forest check, when there is no solver or auto solving is off.
		if ((solver==null) || (!autoConstraintSolving))
			return;
		else
		{
			// Checking is suspended so that each variable the solver changes does not trigger its
			// own checkForest through variableModified. The forest is checked once afterwards if
			// checking was on.
			boolean old = autoForestChecking;
			autoForestChecking = false;
			solver.resolve();
			autoForestChecking = old;
			if (autoForestChecking)
			{
				checkForest();
				evaluateProductionRules();
			}
		}
	}

	/**
	 * solve triggers the underlying ConstraintSolver to solve the
	 * constraints.
	 */

	public synchronized void solve()
	{
		if ((solver==null) || (!autoConstraintSolving))
			return;
		else
		{
			boolean old = autoForestChecking;
			autoForestChecking = false;
			solver.solve();
			autoForestChecking = old;
			if (autoForestChecking)
			{
				checkForest();
				evaluateProductionRules();
			}
		}
	}


	// Grammar Status

	/**
	 * printForest
	 *
	 * This method attempts to display the grammar graph / forest in a
	 * text format using the specified print stream.
	 */

	public synchronized void printForest(PrintStream output)
	{
		forest.print(output);
		if (this.isUpToDate())
			output.println("Parse Forest is up to date");
		else
			output.println("Parse Forest is NOT up to date");
	}
	
	public synchronized String forestToString()
	{
	  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	  PrintStream stream = new PrintStream(bytes);
	  forest.print(stream);
	  if (this.isUpToDate())
	    stream.println("Parse Forest is up to date");
	  else
	    stream.println("Parse Forest is NOT up to date");
	  
	  return bytes.toString();
    }
	

	/**
	 * An empty forest counts as up to date.
	 */
	public synchronized boolean isUpToDate()
	{
		Collection productions = forest.getProductionNodes();
		Iterator iter = productions.iterator();
		while (iter.hasNext())
		{
			ProductionNode node = (ProductionNode) iter.next();
			if (!node.getRecord().isUpToDate())
			{
				return false;
			}
		}
		return true;
	}

	// Symbol changed listeners

	public synchronized void addGrammarSymbolListener(GrammarSymbolListener listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeGrammarSymbolListener(GrammarSymbolListener listener)
	{
		listeners.remove(listener);
	}

	// Autochecking methods

	public synchronized boolean isAutoForestCheckingOn()
	{
		return autoForestChecking;
	}

	public synchronized void setAutoForestChecking(boolean automatic)
	{
		autoForestChecking = automatic;
	}

	public synchronized boolean isAutoConstraintSolvingOn()
	{
	    return autoConstraintSolving;
	}
	
	public synchronized void setAutoConstraintSolving(boolean automatic)
	{
	    autoConstraintSolving = automatic;
	}
	
	// Event launching

	/**
	 * launchSymbolAddedEvent is called when a new symbol is added to the
	 * interpreter.
	 */

	protected void launchSymbolAddedEvent(GrammarSymbol symbol)
	{
		GrammarSymbolEvent event = new GrammarSymbolEvent(this,symbol,GrammarSymbolEvent.SYMBOL_ADDED);
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			((GrammarSymbolListener)iterator.next()).symbolAdded(event);
		}
	}

	/**
	 * launchSymbolRemovedEvent is called when a symbol is removed from the
	 * interpreter.
	 */

	protected void launchSymbolRemovedEvent(GrammarSymbol symbol)
	{
		GrammarSymbolEvent event = new GrammarSymbolEvent(this,symbol,GrammarSymbolEvent.SYMBOL_REMOVED);
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			((GrammarSymbolListener)iterator.next()).symbolRemoved(event);
		}
	}

	/**
	 * launchSymbolModifiedEvent is called when a symbol is modified in the
	 * interpreter.
	 */

	protected void launchSymbolModifiedEvent(GrammarSymbol symbol)
	{
		GrammarSymbolEvent event = new GrammarSymbolEvent(this,symbol,GrammarSymbolEvent.SYMBOL_MODIFIED);
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			((GrammarSymbolListener)iterator.next()).symbolModified(event);
		}
	}

	/**
	* checkForest
    * This method updates the symbol attributes of every production in the
    * forest until no further changes occur, then reevaluates each production,
    * removing the first one that is no longer valid and starting again.
    */
   
    public synchronized void checkForest()
    {
        
        // Re-entrant calls return at once. Because the method is synchronized, the only calls that
        // reach here while the flag is set are from this same thread, for example attribute
        // updates that come back through symbolModified.
        if (forestBeingChecked) return;
        forestBeingChecked = true;
		boolean restart;
		do
		{
			restart = false;
			boolean recheckNeeded;
			// Repeats full passes until one pass changes no symbol attributes. This ends only if
			// the updates settle.
			do
			{
				recheckNeeded = false;
				Collection productionNodes = forest.getProductionNodes();
				Iterator iterator = productionNodes.iterator();
				while (iterator.hasNext())
				{
					ProductionNode productionNode = (ProductionNode) iterator.next();					
					if (productionNode.getRecord().updateSymbolAttributes(this))
						 recheckNeeded = true;
				}
			} while (recheckNeeded);
			Collection allProductions = forest.getProductionNodes();
			Iterator iterator = allProductions.iterator();
			while (iterator.hasNext())
			{
				ProductionNode productionNode = (ProductionNode) iterator.next();
				if (!productionNode.getRecord().reevaluateProduction(forest))
				{
				    // Only one invalid production is removed per pass. The scan then stops and
				    // everything restarts, because the removal can change the node collection and
				    // the attributes other productions depend on.
				    forest.removeProduction(productionNode.getRecord());
					restart = true;
					break;
				}
			}
		} while (restart);
		forestBeingChecked = false;
	}

	/**
	 * reevaluateForest recalculates the entire grammar.  Each production
	 * in the grammar is marked for full recheck, forcing reevaluation.
	 * This method should only need to be called if grammar symbols are
	 * modified by foreign methods for which the interpreter does not
	 * have reference or not under the control of the interpreter.
	 */

	public synchronized void reevaluateForest()
	{
		// Every production is marked for a full recheck before checkForest runs, so none is
		// skipped as unchanged.
		Iterator iterator = forest.getProductionNodes().iterator();
		while (iterator.hasNext())
		{
			((ProductionNode) iterator.next()).getRecord().fullRecheck();
		}
		checkForest();
		evaluateProductionRules();
	}

	/**
	 * symbolModified is called whenever a symbol is modified through this interpreter.
	 */

	void symbolModified(GrammarSymbol symbol, int attributeIdentifier, Object oldValue)
	{
		// Update the parse forest and automatically check for parsing if setup to do so.  Launch the
		// symbolModified event.
	 	forest.symbolModified(symbol, attributeIdentifier, oldValue);
		// The forest is updated before listeners are told, so listeners see the new state.
		launchSymbolModifiedEvent(symbol);
		if (autoForestChecking)
		{
			checkForest();
			evaluateProductionRules();
		}
	}
	
	/**
	 * variableModified is called whenever a constraint variable is modified.
	 */

	public synchronized void variableModified(ConstraintVariableEvent e)
	{
		ConstraintVariable variable = e.getConstraintVariable();
		GrammarSymbol symbol = forest.getSymbol(variable);
		// Variables that belong to no symbol in the forest are ignored.
		if (symbol==null) return;
		int id = symbol.getAttributeIdentifier(variable);
		Log.getLogger().info("Symbol modified by constraint solver (attribute: "+symbol.getAttributeName(id)+"): "+symbol.toString());
		symbolModified(symbol, id, e.getOldValue());
	}
	
	void addUndoAction(UndoRecord record)
	{
		if (undoEnabled) undoList.addLast(record);
	}
	
	public synchronized boolean isUndoEnabled()
	{
		return undoEnabled;
	}
	
	public synchronized void enableUndo()
	{
		undoEnabled = true;
	}
	
	public synchronized void disableUndo()
	{
		undoEnabled=false;
		// Disabling discards the history, so after enableUndo the undo index starts again at 0.
		undoList.clear();
	}
	
	public synchronized int getUndoIndex()
	{
		return undoList.size();
	}
	
	public synchronized boolean undoActions(int index)
	{
		if (!undoEnabled || index < 0) return false;
		// Auto checking, auto solving and undo recording are all switched off. This stops the
		// undone steps from being recorded again and stops the forest being rechecked after each
		// step. The flags are restored afterwards; undoEnabled is set back to true because only
		// that state gets past the guard.
		boolean autoForest=autoForestChecking, autoCon = autoConstraintSolving;
		autoForestChecking = false; autoConstraintSolving = false;
		undoEnabled = false;
		Log.getLogger().fine("About to commence undo actions");
		// Records are popped newest first until the list is back to index entries. With 5 records
		// and index 3, records 5 and 4 are undone. An index at or above the size undoes nothing
		// but still resolves and returns true.
		while (undoList.size()>index)
		{
			UndoRecord record = (UndoRecord) undoList.removeLast();
			record.undo();
		}
		Log.getLogger().fine("About to resolve after undo actions");
		// Calls the solver directly, because resolve() would return early while
		// autoConstraintSolving is off. No forest check or rule evaluation follows the undo.
		if (solver!=null) solver.resolve();
		Log.getLogger().fine("Completed undo actions");
		autoForestChecking = autoForest; autoConstraintSolving = autoCon;
		undoEnabled = true;
		return true;
	}
}
