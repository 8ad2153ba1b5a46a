package com.elrilix.evidianauthenticator.crypto;

import android.util.Log;

import com.elrilix.evidianauthenticator.exception.InternalErrorException;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.util.encoders.Base64;

/**
 * Performs various crypto and encoding operations.
 *
 */
public class CommonTools extends ICommonTools
{
	/**
	 * Flag to display debug messages through the Log class.
	 */
	private static boolean QRDEBUG;
	
	/**
	 * key on Android's Secured Settings for the lock screen password type.
	 */
	private static final String LOCK_PASSWORD_ENABLED = "lockscreen.password_type";
	
	/**
	 * key on Android's Secured Settings that defined whether lock pattern is enables.
	 */
	private static final String LOCK_PATTERN_ENABLED = "lock_pattern_autolock";
	
	private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 0x8000;
	private static final int PASSWORD_QUALITY_ALPHABETIC = 0x40000;
	private static final int PASSWORD_QUALITY_ALPHANUMERIC = 0x50000;
	private static final int PASSWORD_QUALITY_NUMERIC = 0x20000;
	private static final int PASSWORD_QUALITY_COMPLEX = 0x60000;
	
	/**
	 * Logs the message at the given level when debugging is enabled.
	 *
	 */
	public static void Log(int level, String message)
	{
		if (QRDEBUG == false)
		{
			return;
		}
		
		if ((message == null) || (message.equals("")))
		{
			return;
		}
		
		switch (level)
		{
			case NOLEVEL:
			case Log.VERBOSE:
			{
				Log.v("ELRILIX", message);
				break;
			}
			case Log.DEBUG:
			{
				Log.d("ELRILIX", message);
				break;
			}
			case Log.INFO:
			{
				Log.i("ELRILIX", message);
				break;
			}
			case Log.ERROR:
			{
				Log.e("ELRILIX", message);
				break;
			}
			case Log.WARN:
			{
				Log.w("ELRILIX", message);
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Returns the identifier of the current OS
	 */
	public static int getSystem()
	{
		return 0;
	}
	
	/**
	 * Returns the OS specific obfuscation data
	 */
	public static String getOSObfuscationData()
	{
		return "ANDROID";
	}
	
	/**
	 * Decode bytes from the string
	 */
	public static byte[] base64decode(String encoded)
	{
		return Base64.decode(encoded);
	}
	
	/**
	 * Decode a Blob from the string
	 */
	public static Blob getBlobFromBase64(String encoded)
	{
		if ( (encoded == null) || (encoded.length() == 0))
		{
			return new Blob(0);
		}
		
		return new Blob(base64decode(encoded));
	}
	
	/**
	 * Encode bytes to a string
	 */
	public static String base64encode(byte[] bytes)
	{
		return new String( Base64.encode(bytes) );
	}
	
	/**
	 * Encode a Blob to a string
	 */
	public static String getBase64FromBlob(Blob bl)
	{
		return new String( Base64.encode(bl.getBytes()) );
	}
	
	/**
	 * Obfuscate data using the given algorithm
	 */
	public static String obfuscate(String userDomain, String userName, int updateAlgorithm) throws InternalErrorException
	{
		MessageDigest md;
		try
		{
			if (updateAlgorithm == CryptoManager.CRYPTO_ALGO_SHA256)
			{
				md = MessageDigest.getInstance("SHA-256");
				Log (Log.ERROR, "Obfuscation > SHA-256 used");
			}
		    else if (updateAlgorithm == CryptoManager.CRYPTO_ALGO_SHA1)
			{
				md = MessageDigest.getInstance("SHA");
				Log (Log.ERROR, "Obfuscation > SHA-1 used");
			}
			else
			{
				md = MessageDigest.getInstance("MD5");
				Log (Log.ERROR, "Obfuscation > MD5 used");
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			Log(Log.ERROR, "NoSuchAlgorithmException in obfuscate - Digest not supported");
			throw new InternalErrorException("Digest not supported");
		}
		md.update(userName.getBytes(), 0, userName.getBytes().length);
		
		return obfuscate(userDomain, md.digest());
	}

	public static DefaultHttpClient getSecuredHttpClient(HttpClient baseClient) throws Exception {
	    
        try {
            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
            ClientConnectionManager ccm = baseClient.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", factory, 443));
            DefaultHttpClient httpClient = new DefaultHttpClient(ccm, baseClient.getParams());
            return httpClient;
        } catch (Exception ex) {
            throw ex;
        }
	}
}
