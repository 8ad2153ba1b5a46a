package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when password should be reset by the authenticator
 *
 */
public class PasswordResetException extends Exception
{
	/**
	 * Keep this constant so previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -85091724402345248L;

	public PasswordResetException()
	{
		super();
	}
	
	public PasswordResetException(String msg)
	{
        super(msg);
	}
}
