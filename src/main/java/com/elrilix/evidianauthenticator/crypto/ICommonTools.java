/*
 * Holds shared constants and one helper: platform codes, log levels ordered from NOLEVEL (1) to
 * ERROR (6), a log tag, and a routine that scrambles a code within a 32-character alphabet.
 */
package com.elrilix.evidianauthenticator.crypto;

public abstract class ICommonTools
{
    public static final int SYSTEM_ANDROID = 0; 
    public static final int SYSTEM_BLACKBERRY = 1; 
    
    public static final int NOLEVEL = 1;
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    
    public static final String TAG = "ELRILIX";
    
    public static String obfuscate(String __stringToObfuscate, byte[] __arrayToObfuscate)
    {
    	// With an empty byte array the input string is returned unchanged.
    	if (__arrayToObfuscate.length > 0)
    	{
	    	char[] charArrayPushCode = __stringToObfuscate.toCharArray();
	    	
	    	// Character set used for codes
			String charlist = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	    	char[] charListByte = charlist.toCharArray();
	    	String obfuscatedPushcode = "";
	    	
	    	// Parse pushcode
	    	// Calc position in  "charlist"
	    	// Shift char in"charlist" with obfuscate byte
	    	for (int i = 0; i < charArrayPushCode.length; i++)
	    	{
				// Each character's index in charlist is shifted by the byte at position i modulo
				// the array length, read unsigned, and wraps around the 32 characters. For
				// example, 'A' (index 8) with byte 0x05 becomes index 13, 'F'.
				int indexOfCharlistCell = charlist.indexOf(charArrayPushCode[i]);
				int indexOfArrayToObfuscate = i % (__arrayToObfuscate.length);
				obfuscatedPushcode += charListByte[(indexOfCharlistCell + (__arrayToObfuscate[indexOfArrayToObfuscate] & 0xFF)) % charListByte.length];
	    	}
	    	
	    	return obfuscatedPushcode;
    	}
    	else
    		return __stringToObfuscate;
    }
}
