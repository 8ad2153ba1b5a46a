package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;

/**
 * ICommonPrivateKey class encapsulates the private key data
 */
public abstract class ICommonPrivateKey
{
	/**
	 * Default constructor
	 */
	public ICommonPrivateKey()
	{
	}
	
	/**
	 * Constructor from the encoded key
	 * @param encodedKey the encoded key: <component_length><part1><part2>
	 * @throws DeviceUncompatibilityException
	 * @throws BlobException 
	 */
	public ICommonPrivateKey(byte[] encodedKey) throws BlobException, DeviceUncompatibilityException
	{
		// build the intermediary blob, read both information from the blob
		// and set each of them on the key.
		Blob blob = new Blob(encodedKey);
		int componentLength = blob.readWORD();
		byte[] modulus = blob.readBytes(componentLength);
		byte[] privateExponent = blob.readBytes(componentLength);
		initKey(modulus, privateExponent);
	}
	
	/**
	 * Method to be called after constructing a new object. Initiate the key
	 * from part1 and part2 values.
	 * @param modulus first key part, the modulus.
	 * @param privateExponent second key part, the private exponent.
	 * @throws DeviceUncompatibilityException if the key cannot be initiated.
	 */
	public abstract void initKey(byte[] modulus, byte[] privateExponent) throws DeviceUncompatibilityException;
	
	/**
	 * Sign the content of the request using the private key
	 * @param request request content to sign
	 * @param cryptoAlgorithm algorithm
	 * @param password OS dependent key getting password
	 * @return the result of the signature
	 * @throws GenericErrorException 
	 * @throws CryptoException
	 */
	public abstract byte[] sign(byte[] request, int cryptoAlgorithm, String password) throws GenericErrorException, CryptoException;
	
	public Blob sign (Blob request, int cryptoAlgorithm, String password) throws GenericErrorException, CryptoException
	{
		return new Blob( sign (request.getBytes(), cryptoAlgorithm,password) );
	}
	
        /**
	 * Decrypt the input buffer using the private key
	 * @param encrypted buffer
	 * @param password password to decrypt the key
	 * @return the clear buffer
	 * @throws DeviceUncompatibilityException if the device is not correctly
	 *             prepared for working with crypto.
	 * @throws RequiredKeyNotReadableException
	 * @throws InternalErrorException
	 */
	public abstract byte[] decrypt(byte[] encrypted, String password) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException;
	
	/**
	 * See the decrypt method.
	 * @param encrypted blob
	 * @param password password to decrypt the key
	 * @return the clear blob
	 */
	public Blob decrypt(Blob encrypted, String password) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException
	{
		return new Blob( decrypt(encrypted.getBytes(), password) );
	}
}
