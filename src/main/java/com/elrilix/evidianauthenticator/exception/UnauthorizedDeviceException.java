/*
 * Checked exception for a device that is not authorized, optionally carrying a message and no
 * other state.
 */
package com.elrilix.evidianauthenticator.exception;

/**
 * thrown when the device is not authorized
 */
public class UnauthorizedDeviceException extends Exception
{
    private static final long serialVersionUID = -6665939893747570702L;

    public UnauthorizedDeviceException()
    {
        super();
    }

    public UnauthorizedDeviceException(String msg)
    {
        super(msg);
    }
}
