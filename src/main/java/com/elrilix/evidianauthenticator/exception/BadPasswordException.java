package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when a bad password char[] is given
 *
 */
public class BadPasswordException extends Exception
{
	/**
	 * Changing this value breaks reading instances serialized with the old one.
	 */
	private static final long serialVersionUID = 7433398364364450137L;
	
	public BadPasswordException()
	{
		super();
	}
	
	public BadPasswordException(String msg)
	{
        super(msg);
	}
}
