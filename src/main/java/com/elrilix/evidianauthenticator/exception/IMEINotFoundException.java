package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when IMEI can not be retrieved
 *
 */
public class IMEINotFoundException extends Exception
{
	/**
	 * Altering this stops older serialized instances from being read back.
	 */
	private static final long serialVersionUID = 8518344700873300095L;
	
	public IMEINotFoundException()
	{
		super();
	}
	
	public IMEINotFoundException(String msg)
	{
        super(msg);
	}
}
