package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * BasicTransformationRule is the interface definition of the methods
 * of the TransformationRule which are visible to other objects in the package.
 *
 */

interface BasicTransformationRule extends TransformationRule {

    /* Attempts to apply the rule wherever possible in the parse tree of the grammar */
    TransformationRecord evaluate();

    /* Applies a transformation record to the symbols and sets of the grammar */
    boolean apply(TransformationRecord transformation);
}
