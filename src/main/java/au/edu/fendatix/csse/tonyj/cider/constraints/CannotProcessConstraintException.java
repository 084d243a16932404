package au.edu.fendatix.csse.tonyj.cider.constraints;

/**
 * Exception thrown when a constraint string cannot be parsed.
 */
public class CannotProcessConstraintException extends RuntimeException
{
	/**
	 * Extends RuntimeException, so callers need not catch or declare it.
	 */
	public CannotProcessConstraintException()
	{
		super();
	}
	public CannotProcessConstraintException(String message)
	{
		super(message);
	}
}
