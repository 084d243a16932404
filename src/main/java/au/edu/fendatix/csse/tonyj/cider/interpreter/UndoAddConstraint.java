package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;

/**
 * Undoes the addition of a constraint through the interpreter by removing it again.
 */

class UndoAddConstraint implements UndoRecord
{
	private ParseForest forest;
	private Constraint constraint;

	UndoAddConstraint(ParseForest forest, Constraint constraint)
	{
		this.forest = forest;
		this.constraint = constraint;
	}

	public void undo()
	{
		forest.getInterpreter().removeConstraint(constraint);
	}
}
