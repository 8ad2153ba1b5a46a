/*
 * Checked exception with no extra state, built either empty or with a message.
 */
package com.elrilix.evidianauthenticator.exception;

public class InvalidCodeException extends Exception
{
	private static final long serialVersionUID = 6939286821176671585L;
	
	public InvalidCodeException()
	{
		super();
	}
	
	public InvalidCodeException(String msg)
	{
        super(msg);
	}
}
