/*
 * Carries an integer crypto error code in a checked exception; callers build it with one of these
 * constants, read it back with getErrorCode, and can log it through CommonTools.
 */
package com.elrilix.evidianauthenticator.exception;

import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonTools;

/**
 * Exception thrown, when a crypto level error occurs
 *
 */
public class CryptoException extends Exception
{
	public static final int E_SECURITY_CERTIFICATENOTFOUND = 0x81012014;
	public static final int E_SECURITY_INVALIDBLOB = 0x8101200D;
	public static final int E_SECURITY_INTEGRITY = 0x81012004;
	public static final int E_SECURITY_INTERNAL = 0x81012000;
	
	public static final int E_SECURITY_UNSUPPORTEDALGO = 0x8101200B;
	public static final int E_TOKMGR_TOKENPININCORRECT = 0x81015014;
	
	private static final long serialVersionUID = -1682796633442260477L;
	
	/**
	 * Only the constructor writes this, so the default is always replaced at construction.
	 */
	protected int mErrorCode = E_SECURITY_INTERNAL;
	
	public CryptoException(int error)
	{
		mErrorCode = error;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public void LogError()
	{
		CommonTools.Log(Log.ERROR, "" + mErrorCode);
	}
}
