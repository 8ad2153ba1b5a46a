package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when a given password does not match the format
 *
 */
public class InvalidPasswordFormatException extends Exception
{
	private static final long serialVersionUID = -4589443316406694102L;

	// Message resource id, to show the user
	public int mMessageResourceId = 0;

	public InvalidPasswordFormatException()
	{
		super();
	}

	public InvalidPasswordFormatException(int messageResourceId)
	{
		super();
		mMessageResourceId = messageResourceId;
	}

	/**
	 * Leaves mMessageResourceId at 0, which is never a valid Android resource id, so 0 means none
	 * was given.
	 */
	public InvalidPasswordFormatException(String msg)
	{
		super(msg);
	}
}
