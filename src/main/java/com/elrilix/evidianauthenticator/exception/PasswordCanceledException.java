package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when a user cancels its password action
 *
 */
public class PasswordCanceledException extends Exception
{
	/**
	 * Keep this constant so previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = 7515049048319669158L;
	
	public PasswordCanceledException()
	{
		super();
	}
	
	public PasswordCanceledException(String msg)
	{
        super(msg);
	}
}
