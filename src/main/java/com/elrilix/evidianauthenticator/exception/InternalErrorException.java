package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when an unrecoverable error occurs
 *
 */
public class InternalErrorException extends Exception
{
	/**
	 * Altering this stops older serialized instances from being read back.
	 */
	private static final long serialVersionUID = 2530529112102590543L;
	
	public InternalErrorException()
	{
		super();
	}
	
	public InternalErrorException(String msg)
	{
        super(msg);
	}
}
