package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown, when the authenticator app is installed on an
 * unsupported device
 */
public class DeviceUncompatibilityException extends Exception
{
	/**
	 * Keep this fixed so serialized instances from earlier builds still deserialize.
	 */
	private static final long serialVersionUID = 1830961199253579954L;
	
	public DeviceUncompatibilityException()
	{
		super();
	}
	
	public DeviceUncompatibilityException(String msg)
	{
        super(msg);
	}
}
