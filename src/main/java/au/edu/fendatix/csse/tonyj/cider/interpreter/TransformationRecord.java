package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * One match of a transformation rule: the symbols it binds and its constraints.
 * Each transformation of a grammar has a generated implementation.
 */

interface TransformationRecord
{
}
