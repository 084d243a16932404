package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;

/**
 * The built-in compound-transformation component ForceDirectedLayout: runs the
 * interpreter's force-directed layout.
 * It has one solution: it succeeds the first time it is applied and answers false
 * after that, so that a compound transformation backtracks past it.
 */

class TransformationRuleFDLayout implements TransformationRule
{
	/**
	 * The number of layout iterations one application runs.
	 */
	static final int ITERATIONS = 50;

	private ParseForest forest;
	private boolean applied = false;

	TransformationRuleFDLayout(ParseForest forest, ConstraintSolver solver)
	{
		this.forest = forest;
	}

	public boolean normalApply()
	{
		if (applied) return false;
		applied = true;
		forest.getInterpreter().applyForceDirectedLayout(ITERATIONS);
		return true;
	}

	public boolean parallelApply()
	{
		return normalApply();
	}
}
