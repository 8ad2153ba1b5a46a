package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown when a password is required
 *
 */
public class PasswordRequiredException extends Exception
{
	/**
	 * Keep this constant so previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -4326783300574754994L;

	public PasswordRequiredException()
	{
		super();
	}
	
	public PasswordRequiredException(String msg)
	{
        super(msg);
	}
}
