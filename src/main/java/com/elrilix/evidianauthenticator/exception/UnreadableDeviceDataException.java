/*
 * Checked exception for device data problems, built empty or with a message passed to Exception.
 */
package com.elrilix.evidianauthenticator.exception;

/**
 * thrown on any device data related issue
 */
public class UnreadableDeviceDataException extends Exception
{
    private static final long serialVersionUID = -400339793860399214L;

    public UnreadableDeviceDataException()
    {
        super();
    }

    public UnreadableDeviceDataException(String msg)
    {
        super(msg);
    }
}
