package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.Constraint;

/**
 * Undoes the removal of a constraint through the interpreter by adding it again.
 */

class UndoRemoveConstraint implements UndoRecord
{
	private ParseForest forest;
	private Constraint constraint;

	UndoRemoveConstraint(ParseForest forest, Constraint constraint)
	{
		this.forest = forest;
		this.constraint = constraint;
	}

	public void undo()
	{
		forest.getInterpreter().addConstraint(constraint);
	}
}
