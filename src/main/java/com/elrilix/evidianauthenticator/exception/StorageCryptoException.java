package com.elrilix.evidianauthenticator.exception;

/**
 * thrown on storage encryption errors
 */
public class StorageCryptoException extends Exception
{
    /**
     * Only the implicit no-argument constructor exists, so getMessage() is always null.
     */
    private static final long serialVersionUID = 7834762707062216604L;
}
