package com.elrilix.evidianauthenticator.exception;

/**
 * thrown when a key is of an unknown type
 */
public class UnknownKeyTypeException extends Exception
{
    /**
     * There is no constructor taking a message, so getMessage() is always null.
     */
    private static final long serialVersionUID = 8957238614127026460L;
}
