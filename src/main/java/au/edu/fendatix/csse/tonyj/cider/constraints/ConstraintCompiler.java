package au.edu.fendatix.csse.tonyj.cider.constraints;

import java.io.PrintWriter;

/**
 *  This interferface provides for a method that will take a text string
 *  representing a constraint between variables and output the java class
 *  that implements the equivalent constraint using the respective underlying
 *  solver mechanism.
 *
 */
public interface ConstraintCompiler
{

	/**
	  Outputs an instance of a class that implements a constraint.
	
	  @param className The class name to generate for the constraint.
	  @param packageName The package name to embed this class within.
	  @param constraintText The text of the constraint to compile when converted to text. This
	  text is parsed to generate compact code for calculation of the constraint.
	  @param writer Where to write the class code.
	 */
	public void createConstraintClass
		(
			String className,
			String packageName,
			String constraintText,
			PrintWriter writer
		)
		 throws 
		CannotProcessConstraintException,
		NumberFormatException;
		
	/**
	  Outputs an instance of a class that implements a constraint expression.
	
	  @param className The class name to generate for the constraint.
	  @param packageName The package name to embed this class within.
	  @param expressionText The text of the expression to compile when converted to text. This
	  text is parsed to generate compact code for easy calculation of the expression.
	  @param writer Where to write the class code.
	 */
	public void createConstraintExpressionClass
		(
			String className,
			String packageName,
			String expressionText,
			PrintWriter writer
		)
		 throws 
		CannotProcessConstraintException,
		NumberFormatException;
}
