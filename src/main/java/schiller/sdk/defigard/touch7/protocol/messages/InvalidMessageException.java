/*
 * Checked exception raised when an incoming frame cannot be decoded into a message; its
 * constructors simply pass their arguments to Exception.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

public class InvalidMessageException extends Exception
{

	/**
	 * Fixes the serialization identity instead of letting it be computed from the class.
	 */
	private static final long serialVersionUID = 6375975193981822609L;

	public InvalidMessageException()
	{
	}

	public InvalidMessageException( String message)
	{
		super( message);
	}

	public InvalidMessageException( String message, Throwable cause)
	{
		super( message, cause);
	}

	public InvalidMessageException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super( message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidMessageException( Throwable cause)
	{
		super( cause);
	}

}
