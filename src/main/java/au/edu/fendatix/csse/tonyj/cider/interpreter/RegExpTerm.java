package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * One term of a compound transformation: a component, a star, an alternation
 * or a concatenation.
 */

interface RegExpTerm
{
	/**
	 * Applies the term, or finds its next solution when asked again; false if there is none.
	 */
	boolean apply();
}
