/*
 * Checked exception signalling OTP generation failure, optionally carrying the underlying cause.
 */
package com.elrilix.evidianauthenticator.oath;

public class OtpSourceException extends Exception {

    public OtpSourceException(String message) {
        super(message);
    }

    public OtpSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
