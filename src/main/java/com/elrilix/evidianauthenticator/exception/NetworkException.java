/*
 * Wraps a network error code in a checked exception; the constructor fixes the code, getErrorCode
 * reads it, and LogError writes it to the error log.
 */
package com.elrilix.evidianauthenticator.exception;

import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonTools;

/**
 * Exception thrown, when an error occurs during network communication
 *
 */
public class NetworkException extends Exception
{
	public static final int E_NETWORK_ALREADYCONNECTED = 0x81011007;
	public static final int E_NETWORK_SERVERUNREACHABLE = 0x81011004;
	public static final int E_NETWORK_OVERSIZEDBUFFER = 0x81011003;
	public static final int E_NETWORK_PROTOCOL = 0x81011002;
	public static final int E_NETWORK_CONNECTION = 0x81011000;
	public static final int E_NETWORK_TIMEOUT = 0x81011001;
	public static final int E_NETWORK_INTERNAL = 0x81011006;
	public static final int E_NETWORK_CONNECTIONREFUSED = 0x81011005;
	public static final int E_NETWORK_CONNECTIONCLOSED = 0x81011008;
	public static final int E_NETWORK_DISCONNECTED = 0x81011009;
	
	private static final long serialVersionUID = 4275864908849764365L;
	
	/**
	 * The sole constructor overwrites this default, so it never survives construction.
	 */
	protected int mErrorCode = E_NETWORK_DISCONNECTED;
	
	public NetworkException(int error)
	{
		mErrorCode = error;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Concatenation prints the int in signed decimal, so every constant here appears negative in
	 * the log.
	 */
	public void LogError()
	{
		CommonTools.Log(Log.ERROR, "" + mErrorCode);
	}
}
