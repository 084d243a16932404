package au.edu.fendatix.csse.tonyj.cider.interpreter;

import au.edu.fendatix.csse.tonyj.cider.constraints.ConstraintSolver;

/**
 * The built-in compound-transformation component CheckForest: rechecks the
 * parse forest and evaluates the production rules. It always succeeds.
 */

class TransformationRuleCheckForest implements TransformationRule
{
	private ParseForest forest;

	TransformationRuleCheckForest(ParseForest forest, ConstraintSolver solver)
	{
		this.forest = forest;
	}

	public boolean normalApply()
	{
		forest.getInterpreter().checkForest();
		forest.getInterpreter().evaluateProductionRules();
		return true;
	}

	public boolean parallelApply()
	{
		return normalApply();
	}
}
