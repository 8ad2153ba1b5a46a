package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when user must set its password
 *
 */
public class MustSetPasswordException extends Exception
{
	/**
	 * Must stay unchanged for serialized instances to remain readable.
	 */
	private static final long serialVersionUID = 3288805186291998897L;

	public MustSetPasswordException()
	{
		super();
	}
	
	public MustSetPasswordException(String msg)
	{
        super(msg);
	}
}
