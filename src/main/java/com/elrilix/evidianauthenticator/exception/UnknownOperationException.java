package com.elrilix.evidianauthenticator.exception;

/**
 * thrown if the operation type is unknown
 */
public class UnknownOperationException extends Exception
{
    /**
     * There is no constructor taking a message, so getMessage() is always null.
     */
    private static final long serialVersionUID = -7684728368832372349L;
}
