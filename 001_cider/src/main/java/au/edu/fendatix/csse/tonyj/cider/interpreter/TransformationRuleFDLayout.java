package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;

/**
 * The built-in compound-transformation component ForceDirectedLayout: runs the
 * interpreter's force-directed layout. It always succeeds.
 */

class TransformationRuleFDLayout implements TransformationRule
{
	/**
	 * The number of layout iterations one application runs.
	 */
	static final int ITERATIONS = 50;

	private ParseForest forest;

	TransformationRuleFDLayout(ParseForest forest, ConstraintSolver solver)
	{
		this.forest = forest;
	}

	public boolean normalApply()
	{
		forest.getInterpreter().applyForceDirectedLayout(ITERATIONS);
		return true;
	}

	public boolean parallelApply()
	{
		return normalApply();
	}
}
