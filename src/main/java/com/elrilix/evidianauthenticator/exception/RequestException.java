/*
 * Holds a request error code in a checked exception: the constructor stores it, getErrorCode
 * returns it, and LogError sends it to CommonTools at error level.
 */
package com.elrilix.evidianauthenticator.exception;

import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonTools;

/**
 * Exception thrown, when a request fails
 *
 */
public class RequestException extends Exception
{
	/**
	 * This is the only code here with the high bit clear, so LogError prints it as a positive
	 * number.
	 */
	public static final int S_REQUEST_NEEDCLIENTSIDEACTION = 0x01014001;
	public static final int E_REQUEST_BADSEQUENCE = 0x81014004;
	public static final int E_REQUEST_CLIENTSIDESERVICEINITFAILURE = 0x8101400B;
	public static final int E_REQUEST_INTERNAL = 0x81014008;
	public static final int E_REQUEST_INVALID = 0x81014000;
	public static final int E_REQUEST_BADSECURITYMODE = 0x81014007;
	public static final int E_REQUEST_LOCALONLY = 0x81014002;
	public static final int E_REQUEST_REMOTEONLY = 0x81014003;
	public static final int E_REQUEST_INVALIDSESSIONID = 0x81014005;
	public static final int E_REQUEST_INVALIDDATA = 0x81014006;
	public static final int E_REQUEST_NEEDAUTHENTICATION = 0x81014001;
	public static final int E_REQUEST_INVALIDCLIENTSIDEREQUEST = 0x81014009;
	public static final int E_REQUEST_INVALIDCLIENTSIDEREQUESTDATA = 0x8101400A;
	
	private static final long serialVersionUID = -7239301924423587891L;
	
	/**
	 * The constructor's argument replaces this, so the default is never seen by callers.
	 */
	protected int mErrorCode = E_REQUEST_INVALID;
	
	public RequestException(int error)
	{
		mErrorCode = error;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public void LogError()
	{
		// Concatenating with an empty string gives signed decimal, e.g. 0x81014000 logs as
		// -2130624512.
		CommonTools.Log(Log.ERROR, "" + mErrorCode);
	}
}
