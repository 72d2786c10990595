package com.adventnet.authorization;

/**
 * Exception for Authorizing methods.<br/>
 */
public class AuthorizationException extends SecurityException
{
	/**
	 * Constructor with the String message.
	 * 
	 * @param s String message.
	 */
	public AuthorizationException(String s)
	{
		super(s);
	}

	/**
	 * Constructor with the String message and Exception trace to be chained.
	 * 
	 * @param s String message.
	 * @param e Exception to be chained.
	 */
	public AuthorizationException(String s, Exception e)
	{
		super(s);
		// getCause() returns a Throwable with the same message whose cause is e, rather than e
		// itself.
		initCause(new Throwable(s, e));
	}
}
