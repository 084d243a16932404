package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * One reversible change to the parse forest or the constraint store, kept by
 * the interpreter while undo is enabled.
 */

interface UndoRecord
{
	/**
	 * Reverses the change. Called newest first, with undo recording, automatic
	 * forest checking and automatic constraint solving switched off.
	 */
	void undo();
}
