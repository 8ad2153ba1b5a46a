/*
 * Provides a base for symmetric keys. Subclasses supply raw byte encryption, decryption and key
 * bytes, and this class wraps them for Blob values and adds a framed format with an integrity
 * check. encryptWithControlCode builds random(4) | SHA-1(plain)(20) | plain, encrypts that through
 * the subclass's encrypt, and puts the fixed 8-byte function ID in front. decryptWithControlCode
 * undoes each step in reverse order and rejects the input if the prefix, the length or the hash
 * does not match. Signing and signature checks are not offered by this base.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public abstract class ICommonSymetricKey
{
	// Common extern Key - common sym key 
	public static final byte[] gKey = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
	
	// ID function to encrypt with control code (4 random bytes/SHA1(data)/data)
	protected static final byte[] gEncryptWithControlCodeFunctionID = { (byte)0xEB, (byte)0x5A, (byte)0x66, (byte)0x27, (byte)0x23, (byte)0x4F, (byte)0x41, (byte)0x03 };	
	
	/**
	 * Header sizes inside the encrypted part: 4 random bytes, then a 20-byte SHA-1 digest, so the
	 * plaintext always starts at offset 24.
	 */
	protected static final int ENCRYPTWITHCONTROLCODE_RANDOMSIZE = 4;
	protected static final int ENCRYPTWITHCONTROLCODE_HASHSIZE = 20;
	
	/**
	 * The Blob overloads only delegate to the abstract byte[] versions, so a subclass has to
	 * implement just those.
	 */
	public Blob encrypt(Blob __blob) throws CryptoException
	{
		return new Blob(encrypt(__blob.getBytes()));
	}
	
	public Blob decrypt(Blob __blob) throws CryptoException
	{
		return new Blob (decrypt(__blob.getBytes()));
	}

	/**
	 * Both signature methods throw E_NOTIMPLEMENTED unless a subclass overrides them.
	 */
	public Blob sign(Blob __blob) throws GenericErrorException, CryptoException
	{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}
	
	public void verifySignature(Blob __blobToVerify, Blob __blobSignature) throws GenericErrorException, CryptoException
	{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}
	
	public abstract byte[] encrypt(byte[] __plainProtocol) throws  CryptoException;
	public abstract byte[] decrypt(byte[] __encryptedData) throws CryptoException;
	
	public abstract byte[] getKeyBytes() throws GenericErrorException ;
	
	public Blob encryptWithControlCode(Blob __plainBlob) throws DeviceUncompatibilityException, GenericErrorException, CryptoException
	{
		// The random prefix means two calls with the same plaintext feed different bytes to
		// encrypt.
		byte[] randomBytes = new byte[ENCRYPTWITHCONTROLCODE_RANDOMSIZE];
		Random random = new Random();
		random.nextBytes(randomBytes);
	
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) 
		{
			// A platform without SHA-1 is reported as an incompatible device rather than as a
			// crypto error.
			throw new DeviceUncompatibilityException();
		}
		md.update(__plainBlob.getBytes(), 0, __plainBlob.getBytes().length);
		byte[] digestBytes = md.digest();
		// The 20-byte length is checked because decryptWithControlCode splits the buffer at fixed
		// offsets.
		if (digestBytes.length != ENCRYPTWITHCONTROLCODE_HASHSIZE)
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		
		// The buffer is sized exactly for the three parts. For example, a 10-byte plaintext gives
		// 4 + 20 + 10 = 34 bytes, and any BlobException while writing is mapped to E_INTERNAL.
		Blob tmp = new Blob(randomBytes.length + digestBytes.length + __plainBlob.GetLength());
		try 
		{
			tmp.writeBytes(randomBytes);
			tmp.writeBytes(digestBytes);
			tmp.writeBytes(__plainBlob.getBytes());
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		
		Blob encryptedTmp = encrypt(tmp);
		// The framed plaintext buffer is emptied as soon as its encrypted form exists.
		tmp.empty();
		
		// Output is the 8-byte function ID followed by the ciphertext. For example, 40 encrypted
		// bytes give a 48-byte result.
		Blob output = new Blob(gEncryptWithControlCodeFunctionID.length + encryptedTmp.GetLength());
		try
		{
			output.writeBytes(gEncryptWithControlCodeFunctionID);
			output.writeBytes(encryptedTmp.getBytes());
		}
		catch (BlobException be)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		
		return output;
	}
	
	public Blob decryptWithControlCode(Blob __blobEncrypted) throws DeviceUncompatibilityException, GenericErrorException, CryptoException
	{
		// The input must be longer than the 8-byte prefix, so that at least one encrypted byte
		// follows it.
		if (__blobEncrypted.GetLength() <= gEncryptWithControlCodeFunctionID.length)
		{
			CommonTools.Log(CommonTools.ERROR, "Bad encrypted buffer size for DecryptWithControlCode: " + __blobEncrypted.GetLength());
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
		
		// The first 8 bytes must equal the function ID exactly. Otherwise the buffer is not in the
		// encryptWithControlCode format and is refused.
		byte[] cc = new byte[gEncryptWithControlCodeFunctionID.length];
		System.arraycopy(__blobEncrypted.getBytes(), 0, cc, 0, gEncryptWithControlCodeFunctionID.length);	
		if (!Arrays.equals(cc, gEncryptWithControlCodeFunctionID))
		{
			CommonTools.Log(CommonTools.ERROR, "Bad control code.");
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
		
		byte[] encryptedBuffer = new byte[__blobEncrypted.GetLength() - gEncryptWithControlCodeFunctionID.length];
		System.arraycopy(__blobEncrypted.getBytes(), gEncryptWithControlCodeFunctionID.length, encryptedBuffer, 0, encryptedBuffer.length);
		
		byte[] uncypheredBuffer = decrypt(encryptedBuffer);
		
		// The decrypted data must hold at least the 24-byte header. Exactly 24 bytes is accepted
		// and yields an empty plaintext.
		if (uncypheredBuffer.length < ENCRYPTWITHCONTROLCODE_RANDOMSIZE + ENCRYPTWITHCONTROLCODE_HASHSIZE)
		{
			CommonTools.Log(CommonTools.ERROR, "Bad uncyphered buffer size" + uncypheredBuffer.length);
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
		
		// The plaintext is taken from offset 24 and the stored hash from offsets 4 to 23. The 4
		// random bytes are dropped unchecked.
		byte[] uncypheredPlainText = new byte[uncypheredBuffer.length - ENCRYPTWITHCONTROLCODE_RANDOMSIZE - ENCRYPTWITHCONTROLCODE_HASHSIZE];
		System.arraycopy(uncypheredBuffer, ENCRYPTWITHCONTROLCODE_RANDOMSIZE + ENCRYPTWITHCONTROLCODE_HASHSIZE, uncypheredPlainText, 0, uncypheredPlainText.length);	
		
		byte[] verifyHashBuffer = new byte[ENCRYPTWITHCONTROLCODE_HASHSIZE];
		System.arraycopy(uncypheredBuffer, ENCRYPTWITHCONTROLCODE_RANDOMSIZE, verifyHashBuffer, 0, ENCRYPTWITHCONTROLCODE_HASHSIZE);
		
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) 
		{
			throw new DeviceUncompatibilityException();
		}
		// The SHA-1 of the extracted plaintext is recomputed and must equal the stored hash; any
		// mismatch throws E_SECURITY_INTERNAL.
		md.update(uncypheredPlainText, 0, uncypheredPlainText.length);
		byte[] digestBytes = md.digest();
		if (digestBytes.length != ENCRYPTWITHCONTROLCODE_HASHSIZE)
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		
		if (!Arrays.equals(digestBytes, verifyHashBuffer))
		{
			CommonTools.Log(CommonTools.ERROR, "Bad data hash.");
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
		
		return new Blob(uncypheredPlainText);
	}
	
	public static final String USERKEY_DATAPREF = "8e3a97ab5b7ecc40";
	public static final String USERKEY_DATASUF = "91660dd944af6ea6";
	public static final int USERKEY_SIZE = 128;
	public static final int USERKEY_ITER = 1205;
	
	/**
	 * Salt selector values 0 and 1; none of the methods in this class read them.
	 */
	public static final int SALT_INTERNAL = 0;
	public static final int SALT_EXCHANGE1 = 1;
	
	//extern xml key - symm key
	public static final byte[] gSoapXmlKey = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };


}
