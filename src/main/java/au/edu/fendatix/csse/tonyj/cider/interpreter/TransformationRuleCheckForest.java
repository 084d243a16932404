package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;

/**
 * The built-in compound-transformation component CheckForest: rechecks the
 * parse forest and evaluates the production rules.
 * It has one solution: it succeeds the first time it is applied and answers false
 * after that, so that a compound transformation backtracks past it.
 */

class TransformationRuleCheckForest implements TransformationRule
{
	private ParseForest forest;
	private boolean applied = false;

	TransformationRuleCheckForest(ParseForest forest, ConstraintSolver solver)
	{
		this.forest = forest;
	}

	public boolean normalApply()
	{
		if (applied) return false;
		applied = true;
		forest.getInterpreter().checkForest();
		forest.getInterpreter().evaluateProductionRules();
		return true;
	}

	public boolean parallelApply()
	{
		return normalApply();
	}
}
