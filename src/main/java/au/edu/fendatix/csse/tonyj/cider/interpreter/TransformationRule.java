package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * Anything that can be applied to the parse forest as a unit: a transformation,
 * a disjunction, a compound transformation or a built-in component of one.
 */

interface TransformationRule
{
	/**
	 * Applies the rule once, to the first match that succeeds; false if none did.
	 */
	boolean normalApply();

	/**
	 * Finds every match first and then applies each; false if none was applied.
	 */
	boolean parallelApply();
}
