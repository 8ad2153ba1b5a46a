package com.elrilix.evidianauthenticator.exception;

/**
 * Exception thrown when the device does not meet the
 * security requirements
 */
public class UnsecureDeviceException extends Exception
{
    /**
     * Changing this value breaks deserialization of older instances.
     */
    private static final long serialVersionUID = 4351037311472269636L;

    public UnsecureDeviceException()
    {
        super();
    }

    public UnsecureDeviceException(String msg)
    {
        super(msg);
    }
}
