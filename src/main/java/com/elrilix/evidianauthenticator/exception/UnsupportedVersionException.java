package com.elrilix.evidianauthenticator.exception;

/**
 * Data version number not supported
 */
public class UnsupportedVersionException extends Exception
{
    /**
     * There is no message constructor, so getMessage() is always null.
     */
    private static final long serialVersionUID = -1076407424981501337L;
}
