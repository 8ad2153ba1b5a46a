package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;

/**
 * ICommonPublicKey class encapsulates the public key data.
 */
public abstract class ICommonPublicKey
{
	/**
	 * Constructor from encoded key
	 * @param encodedKey encoded key
	 * @throws DeviceUncompatibilityException
	 * @throws BlobException
	 */
	public ICommonPublicKey(byte[] encodedKey) throws BlobException, DeviceUncompatibilityException
	{
		// build the intermediary blob, read the modulus from the blob
		// and initialise the key with the default exponent.
		byte[] modulus;
		byte[] exponent;
		
		Blob blob = new Blob(encodedKey);
		modulus = blob.readBytes(blob.GetLength());
		
		exponent = new byte[4];
		int octets = 0x10001;
		for (int i = 0; i < 4; ++i)
		{
			// fill the exponent. starts with the left side octet.
			exponent[i] = (new Integer(octets >>> 24)).byteValue();
			octets <<= 8;
		}
		
		// now create the key.
		initKey(modulus, exponent);
	}
	
	/**
	 * Constructor from key parts
	 * @param modulus modulus value
	 * @param exponent exponent value
	 * @throws DeviceUncompatibilityException
	 */
	public ICommonPublicKey(byte[] modulus, byte[] exponent) throws DeviceUncompatibilityException
	{
		initKey(modulus, exponent);
	}
	
	/**
	 * Empty constructor
	 */
	public ICommonPublicKey()
	{
	}
	
	/**
	 * Initiate the key from its modulus and exponent.
	 * @param modulus modulus
	 * @param exponent exponent
	 */
	public void initKey(byte[] modulus, byte[] exponent) throws DeviceUncompatibilityException
	{
		internalInitKey(modulus, exponent);
	}
	
	/**
	 * This method is used by initKey to create the internal key object. @see initKey
	 * @param modulus
	 * @param exponent
	 * @throws DeviceUncompatibilityException
	 */
	public abstract void internalInitKey(byte[] modulus, byte[] exponent) throws DeviceUncompatibilityException;
	
	/**
	 * Compare 2 public keys
	 * @param key public key
	 * @return true if the given key has the same components
	 */
	public boolean equals(ICommonPublicKey key)
	{
		return internalEquals(key);
	}
	
	/**
	 * Compare the local key to the given one
	 * @param publicKey public key
	 * @return true if they are considered as equals.
	 */
	public abstract boolean internalEquals(ICommonPublicKey publicKey);
	
	/**
	 * Encrypt data using the public key
	 * @param data clear data
	 * @return encrypted data
	 * @throws CryptoException
	 * @throws DeviceUncompatibilityException
	 * @throws RequiredKeyNotReadableException
	 * @throws InternalErrorException
	 * @throws GenericErrorException 
	 */
	public abstract byte[] encrypt(byte[] data) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException;
	
	public Blob encrypt (Blob request) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException
	{
		return new Blob (encrypt(request.getBytes()));
	}
}
