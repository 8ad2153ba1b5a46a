package com.elrilix.evidianauthenticator.exception;

/**
 * This exception is intended to tell if you require a key that is not present or
 * not enrolled on device
 */
public class RequiredKeyNotEnrolledException extends Exception
{
    /**
     * Changing this identifier makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 2927095025390600934L;

    public RequiredKeyNotEnrolledException()
    {
        super();
    }

    public RequiredKeyNotEnrolledException(String msg)
    {
        super(msg);
    }
}
