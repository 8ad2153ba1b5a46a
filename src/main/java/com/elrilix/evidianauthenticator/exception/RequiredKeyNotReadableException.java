package com.elrilix.evidianauthenticator.exception;

/**
 * Thrown when a required key can not be read
 */
public class RequiredKeyNotReadableException extends Exception
{
    /**
     * Changing this value breaks deserialization of older instances.
     */
    private static final long serialVersionUID = -9134511701481000745L;

    public RequiredKeyNotReadableException()
    {
        super();
    }

    public RequiredKeyNotReadableException(String msg)
    {
        super(msg);
    }
}
