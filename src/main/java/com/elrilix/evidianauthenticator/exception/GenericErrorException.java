package com.elrilix.evidianauthenticator.exception;

import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonTools;

/**
 * Exception for generic error codes
 *
 */
public class GenericErrorException extends Exception
{
	/**
	 * S_OK is the only non-negative code here. Every E_ code has the top bit set, so 0x80004005
	 * logs as -2147467259.
	 */
	public final static int S_OK = 0;
	public final static int E_FAIL = 0x80004005;
	public final static int E_AUTH_MUSTREAUTHENTICATE = 0x8200201D;

	public final static int E_BADPARAMETERS = 0x80007057;
	public final static int E_NOTINITIALIZED = 0x81010005;
	public final static int E_INTERNAL = 0x81010004;
	public final static int E_NOTSUPPORTED = 0x81010006;
	public final static int E_NOTIMPLEMENTED = 0x81010008;
	public final static int E_NOTFOUND = 0x81010009;

	public final static int E_PROTECTION_USERCANCELED = 0x84000200;
	public final static int E_PROTECTION_WRONGPIN = 0x84000201;
	public final static int E_PROTECTION_WAITAFTERBADPIN = 0x84000203;
	public final static int E_PROTECTION_NEEDTOPROMPTUSER = 0x84000204;

	/**
	 * These codes are named after exception classes in this package, so those failures can also be
	 * carried as an int.
	 */
	public final static int E_NotEnrolledException = 0x84000004;
	public final static int E_UnsecureDeviceException = 0x84000003;
	public final static int E_DeviceUncompatibilityException = 0x84000000;
	public final static int E_RequiredKeyNotEnrolledException = 0x84000001;
	public final static int E_RequiredKeyNotReadableException = 0x84000002;
	
	private static final long serialVersionUID = 699651915850792881L;
	
	protected int mErrorCode = E_FAIL;
	
	/**
	 * Instantiates a new exception from a generic error code
	 * @param error the error code
	 */
	public GenericErrorException(int error)
	{
		// Any int is accepted; it is not checked against the constants above.
		setErrorCode(error);
	}
	
	/**
	 * Sets the error code
	 * @param error the code
	 */
	public void setErrorCode(int error)
	{
		mErrorCode = error;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Logs a simple message with error code
	 */
	public void LogError()
	{
		// Prints the signed decimal value, not the hex form of the constants.
		CommonTools.Log(Log.ERROR, "" + mErrorCode);
	}
}
