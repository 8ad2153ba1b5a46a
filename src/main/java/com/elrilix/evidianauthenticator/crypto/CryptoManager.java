package com.elrilix.evidianauthenticator.crypto;

import android.util.Base64;
import android.util.Log;

import com.elrilix.evidianauthenticator.device.DeviceIDManager;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidPasswordFormatException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * The CryptoManager contains the implementation of every cryptographic operation to be
 * performed on the device. The symmetric key used to encrypt/decrypt the stored data
 * is retrieved from the DeviceIDManager.
 *
 */
public class CryptoManager
{
	/*
	 * Password format for association
	 */
	private static final int PASSWORD_MIN_SIZE = 8;
	private static final int PASSWORD_MAX_SIZE = 64;
	/*
	 * Algorithms for hash and encryption
	 */
	private static final int CRYPTO_ALGO_UNKNOWN	= 0x00000000;
	private static final int CRYPTO_ALGO_CLASS_ENCRYPTION	= 0x00010000;
	private static final int CRYPTO_ALGO_CLASS_SIGNATURE	= 0x00020000;
	private static final int CRYPTO_ALGO_CLASS_DIGEST		= 0x00030000;
	
	public static final int CRYPTO_ALGO_MD5	= CRYPTO_ALGO_CLASS_DIGEST | 0x0001;
	public static final int CRYPTO_ALGO_SHA1			= CRYPTO_ALGO_CLASS_DIGEST | 0x0002;
	public static final int CRYPTO_ALGO_SSHA			= CRYPTO_ALGO_CLASS_DIGEST | 0x0003;
	public static final int CRYPTO_ALGO_SHA256			= CRYPTO_ALGO_CLASS_DIGEST | 0x0004;
	public static final int CRYPTO_ALGO_NO_HASH		= CRYPTO_ALGO_CLASS_DIGEST | 0x0005;
	
	private static final int CRYPTO_ALGO_DES3			= CRYPTO_ALGO_CLASS_ENCRYPTION | 0x0001;
	private static final int CRYPTO_ALGO_AES			= CRYPTO_ALGO_CLASS_ENCRYPTION | 0x0002;
	private static final int CRYPTO_ALGO_DES_CFB		= CRYPTO_ALGO_CLASS_ENCRYPTION | 0x0003;
	private static final int CRYPTO_ALGO_DES3_ECB		= CRYPTO_ALGO_CLASS_ENCRYPTION | 0x0004;
	
	private static final int CRYPTO_ALGO_RSA			= CRYPTO_ALGO_CLASS_SIGNATURE | 0x0001;
	
	// WGSS blob key type constants
	private static final int CRYPTO_CURRENTBLOBHEADERVERSION	= 0x00000001;
	
	private static final int CRYPTO_KEYTYPE_UNKNOWN = 0x00000000;
	private static final int CRYPTO_KEYTYPE_SESSION = 0x00000001;
	private static final int CRYPTO_KEYTYPE_PUBLIC = 0x00000002;
	private static final int CRYPTO_KEYTYPE_PRIVATE = 0x00000003;
	private static final int CRYPTO_KEYTYPE_KEYPAIR = 0x00000004;
	
	// DBS keyctg and keytype definition
	public static final String KEYCTG_NONE = "0";
	public static final String KEYCTG_SSO = "65536";
	
	public static final String KEYTYPE_NONE = "0";
	public static final String KEYTYPE_USERFMK = "1";
	public static final String KEYTYPE_USERPRIV = "2";
	public static final String KEYTYPE_USERREC = "3";
	public static final String KEYTYPE_FMKREC = "4";
	public static final String KEYTYPE_DELEGATEPRIV = "5";
	public static final String KEYTYPE_DELEGATEREC = "6";
	public static final String KEYTYPE_GRPFMK = "7";
	public static final String KEYTYPE_ADMINRECPRIV = "8";
	public static final String KEYTYPE_ADM_AAK = "9";
	public static final String KEYTYPE_ADM_PKI = "10";
	public static final String KEYTYPE_GBL_AAK_ENTERPRISE = "11";
	public static final String KEYTYPE_GBL_AAK_INITIALE = "12";
	public static final String KEYTYPE_USEREXTERNAL = "13";
	public static final String KEYTYPE_EXTERNAL = "14";
	
	public static final String KEYTYPE_PUBLIC_FMKREC = "17";
	public static final String KEYTYPE_PUBLIC_EXTERNAL = "15";
	public static final String KEYTYPE_PUBLIC_FMKTOK = "18";
	public static final String KEYTYPE_PUBLIC_FMKSRV = "20";
	public static final String KEYTYPE_PUBLIC_USER_EXTERNAL = "19";
	
	public static final String KEYTYPE_DELEGATEEXT = "16";
	
	/*
	 * strong authentication constants
	 */
	public static final int PKA_ENCRYPT_MAGIC_AES = 0x01020304;
	public static final int PKA_ENCRYPT_MAGIC_AES_QRENTRY = 0x01020306;
	public static final int PKA_ENCRYPT_CHALLENGE_LENGTH = 128;
	
	public static final int PKA_ENCRYPT_MAGIC_DEFAULT = PKA_ENCRYPT_MAGIC_AES_QRENTRY;
	
	/*Symetric key for QRCodeScanner*/
	public ICommonSymetricKey mQRCodeKey = null;
	
	/*Symetric key for database information*/
	public ICommonSymetricKey mStorageKey = null;
	/*Encrypted password to decrypt database info*/
	public byte[] mEncryptedPassword = null;
	/*Value of the reference string used to check password*/
	public static final String PASSWORD_TEST_DATA = "CryptoManagerInstance";
	
	
	/**
	 * Cryptographic manager constructor
	 */
	public CryptoManager(DeviceIDManager deviceIDManager) throws InternalErrorException, DeviceUncompatibilityException
	{
		mQRCodeKey = new CommonSymetricKey(ICommonSymetricKey.gKey);
		try
		{
			mStorageKey = new CommonSymetricKey(deviceIDManager.getKey());
		}
		catch (DeviceUncompatibilityException e)
		{
			CommonTools.Log(Log.WARN, "Unable to load device cyphering object !");
			throw e;
		}
	}
	
	/**
	 * Generate a new symetric key of the given type.
	 * @param algorithm the symetric key type
	 * @return the symetric key object.
	 */
	public ICommonSymetricKey generateNewSymetricKey (int algorithm) throws CryptoException, GenericErrorException
	{
		// generate a symetric key of the given type. The use of this key has
		// to be done by the caller through ICommonSymetricKey
		try
		{
			return new CommonSymetricKey(algorithm);
		}
		catch (DeviceUncompatibilityException e)
		{
			// unable to generate a symetric key
			throw new CryptoException(CryptoException.E_SECURITY_UNSUPPORTEDALGO);
		}
	}
	
	/**
	 * Derive a key from a password.
	 * @param password used to derive the key.
	 * @return the derived key or null if no password is provided.
	 * @throws GenericErrorException if the key cannot be generated.
	 */
	public static ICommonSymetricKey getExportKey(String password) throws GenericErrorException,
		NoSuchAlgorithmException, UnsupportedEncodingException
	{
		if ((password == null) || (password.length() == 0))
		{
			return null;
		}
                
                byte[] pwdHash = getSHA256FromString(password);
               
                String base64Pwd = new String(Base64.encode(pwdHash,Base64.NO_WRAP),"UTF-8");

                String hexIV = "8e3a97ab5b7ecc40";
                String hexCK = "91660dd944af6ea6";
		
		try
		{
			return new CommonSymetricKey(hexIV + base64Pwd + hexCK, 1205, 128, 1);
		}
		catch (InternalErrorException e)
		{
			// Non-valid cryptographic key
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		catch (DeviceUncompatibilityException e)
		{
			throw new GenericErrorException(GenericErrorException.E_DeviceUncompatibilityException);
		}
	}
	
	/**
	 * Create a WGSS blob from a symetric key
	 * @param symetricKey to export and create blob
	 * @return the genereted Blob containting the symetric key
	 * @throws GenericErrorException if the blob cannot be written
	 */
	public Blob exportWGSSKey(ICommonSymetricKey symetricKey) throws GenericErrorException
	{
		// get the key in cleartext
		byte[] hexKeyBytes = symetricKey.getKeyBytes();
		
		// Create blob with header parameters
		Blob blob = new Blob(4 + 4 * 6 + hexKeyBytes.length);
		try
		{
			blob.writeWORD	(CRYPTO_CURRENTBLOBHEADERVERSION);
			blob.writeWORD	(0);
			blob.writeDWORD(CRYPTO_KEYTYPE_SESSION);
			blob.writeDWORD(CRYPTO_ALGO_AES);
			blob.writeDWORD(hexKeyBytes.length * 8); // Length in bits
			blob.writeDWORD(0);
			blob.writeDWORD(0);
			blob.writeDWORD(0);
			blob.writeBytes(hexKeyBytes);
		}
		catch (BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		
		return blob;
	}
	
	/**
	 * Extracts a symetric key from a WGSS blob.
	 * @param sessionKeyBlob the wgss blob.
	 * @param deviceCypher the key used to decrypt the key data when it is encrypted.
	 * @return the key.
	 * @throws CryptoException if the blob is invalid.
	 * @throws GenericErrorException if an internal error occurs.
	 */
	public static ICommonSymetricKey importWGSSSymetricKey(Blob sessionKeyBlob, ICommonSymetricKey deviceCypher) throws GenericErrorException, CryptoException
	{
		int version;
		try
		{
			version = sessionKeyBlob.readWORD();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		if (version != CRYPTO_CURRENTBLOBHEADERVERSION)
		{
			CommonTools.Log(Log.ERROR, "Error : invalid key blob version : found"+version+" instead of "+CRYPTO_CURRENTBLOBHEADERVERSION);
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		int keylen; 
		int ivlen;
		
		try
		{
			sessionKeyBlob.readWORD();
			sessionKeyBlob.readDWORD(); // key type
			sessionKeyBlob.readDWORD(); // algorithm
			keylen = sessionKeyBlob.readDWORD(); // Length in bits
			sessionKeyBlob.readDWORD();
			ivlen = sessionKeyBlob.readDWORD(); // non-zero when the key data is encrypted
			sessionKeyBlob.readDWORD();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		Blob facData;
		
		// The key data follows the blob header
		if (ivlen == 0)
		{
			// Un-encrypted data
			facData = new Blob(sessionKeyBlob, sessionKeyBlob.getOffset(), -1);
		}
		else
		{
			// Encrypted data
			if (deviceCypher == null)
			{
				throw new GenericErrorException(GenericErrorException.E_BADPARAMETERS);
			}
			
			facData = deviceCypher.decrypt(new Blob(sessionKeyBlob, sessionKeyBlob.getOffset(), -1));
		}
		
		// check keylen
		if (facData.GetLength() != (keylen / 8))
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		try
		{
			return new CommonSymetricKey(facData.getBytes());
		}
		catch (InternalErrorException e)
		{
			// Non-valid cryptographic key
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		catch (DeviceUncompatibilityException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_UNSUPPORTEDALGO);
		}
	}
	
	public Blob exportWGSSKey(ICommonPublicKey publicKey) throws GenericErrorException
	{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}
	
	/**
	 * Extracts a public key from a WGSS blob.
	 * @throws CryptoException if the blob is invalid.
	 * @throws GenericErrorException if the key data is encrypted.
	 */
	public static ICommonPublicKey importWGSSPublicKey(Blob sessionKeyBlob) throws CryptoException, GenericErrorException
	{
		int keylen; 
		int version;
		int ivlen;

		try
		{
			version = sessionKeyBlob.readWORD();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		if (version != CRYPTO_CURRENTBLOBHEADERVERSION)
		{
			CommonTools.Log(Log.ERROR, "Error : invalid key blob version : found"+version+" instead of "+CRYPTO_CURRENTBLOBHEADERVERSION);
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		try
		{
			sessionKeyBlob.readWORD();
			sessionKeyBlob.readDWORD();
			sessionKeyBlob.readDWORD();
			keylen = sessionKeyBlob.readDWORD(); // Length in bits
			sessionKeyBlob.readDWORD();
			ivlen = sessionKeyBlob.readDWORD();
			sessionKeyBlob.readDWORD();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		// Encrypted public key data is not handled
		if (ivlen != 0)
		{
			throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
		}
		
		Blob facData = new Blob(sessionKeyBlob, sessionKeyBlob.getOffset(), -1);
		
		// Extrat the modulus
		if (facData.getBytes().length < (keylen / 8) + 4)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INVALIDBLOB);
		}
		
		byte[] modulus = new byte[keylen/8];
		byte[] exponent = new byte[4];
		System.arraycopy (facData.getBytes(), 0, modulus, 0, keylen/8);
		System.arraycopy (facData.getBytes(), keylen/8, exponent, 0, 4);
		
		// Generate the public key
		try
		{
			return new CommonPublicKey (modulus, exponent);
		}
		catch (DeviceUncompatibilityException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_UNSUPPORTEDALGO);
		}
	}
	
	/**
	 * Decrypt an encrypted SSO password
	 * @param symetricKey the decrypted symetric key.
	 * @param encryptedPwd the encrypted password.
	 * @return the password.
	 * @throws CryptoException if the decrypted blob is invalid.
	 */
	public static String decryptSSOPwd (ICommonSymetricKey symetricKey, Blob encryptedPwd) throws CryptoException
	{
		// decrypt the password
		Blob cypherPwdBlob = symetricKey.decrypt(encryptedPwd);
		
		try
		{
			return cypherPwdBlob.ReadUTF8String32InBlobPadded();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
	}
	
	
	
	/**
	 * SSO password encryption
	 * @param symetricKey the key to use for encrypting the password.
	 * @param pwd the password to crypt.
	 * @return the encrypted password.
	 */
	public static Blob encryptSSOPwd(ICommonSymetricKey symetricKey, String pwd) throws CryptoException
	{
		int length = Blob.getBlobLengthUTF8String32InBlobPadded (pwd);
		Blob blob = new Blob (length);
		try
		{
			blob.WriteUTF8String32InBlobPadded(pwd);
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
		
		return symetricKey.encrypt(blob);
	}
	
	
	/**
	 * @param symetricKey the key
	 * @param encryptedContent the note content previously stored using
	 *            encryptNoteContent.
	 * @return the Blob containing the decrypted content.
	 */
	public static Blob decryptNoteContent(ICommonSymetricKey symetricKey,
		Blob encryptedContent) throws CryptoException
	{
		return symetricKey.decrypt(encryptedContent);
	}
	
	/**
	 * @param symetricKey the key
	 * @param clearContent the blob containing the clear content.
	 * @return the encrypted content to be stored in a note.
	 */
	public static Blob encryptNoteContent(ICommonSymetricKey symetricKey,
		Blob clearContent) throws CryptoException
	{
		return symetricKey.encrypt(clearContent);
	}
        
    public static byte[] getSHA256FromString(String input) throws NoSuchAlgorithmException
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    md.reset();
	    md.update(input.getBytes());
	    return md.digest();
	}
    
    /**
     * Encrypt the blob using a key derived from the signature of a random challenge.
     * 
     * @param rsaKey the RSA key
     * @param contentToCrypt the content to encrypt
     * @param pwd password to decrypt RSA blob
     * @return the random challenge followed by the encrypted content.
     * @throws CryptoException if something bad happened.
     * @throws GenericErrorException if the key cannot be generated.
     */
	public static Blob encryptUsingSignature (CommonPrivateKey rsaKey, Blob contentToCrypt, String pwd ) throws GenericErrorException, CryptoException
    {
		// generate a random challenge of 128 bytes. Its signature is used as the symetric key
		Blob cleanBlob = new Blob (PKA_ENCRYPT_CHALLENGE_LENGTH);
		Random rnd = new Random();
		rnd.nextBytes(cleanBlob.getBytes());
		Blob privateKeySignedBlob = rsaKey.sign(cleanBlob, CRYPTO_ALGO_SHA256, pwd);
		ICommonSymetricKey tempKey;
		try
		{
			tempKey = new CommonSymetricKey(privateKeySignedBlob.toStringHex());
		}
		catch (InternalErrorException e) 
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		catch (DeviceUncompatibilityException e)
		{
			throw new GenericErrorException(GenericErrorException.E_DeviceUncompatibilityException);
		}
		
		// encrypt the content with the derived key
		Blob cryptedBlob = tempKey.encrypt(contentToCrypt);
		
		// build the result containing the magic, the challenge, followed by the
		// encrypted content.
		int length = Blob.getBlobLengthForBlob(cleanBlob)+4+Blob.getBlobLengthForBlob(cryptedBlob);
		Blob resultBlob = new Blob(length);
		try
		{
			resultBlob.writeDWORD(PKA_ENCRYPT_MAGIC_DEFAULT);
			resultBlob.writeBlob(cleanBlob);
			resultBlob.writeBlob(cryptedBlob);
		}
		catch (BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		return resultBlob;
    }
    
	 /**
     * Decrypt the blob using a key derived from the signature of its challenge.
     * 
     * @param rsaKey the RSA key
     * @param contentToDecrypt the content to decrypt
     * @param pwd password to decrypt RSA blob
     * @return the decrypted blob
     * @throws CryptoException if something bad happened.
     * @throws GenericErrorException if the key cannot be generated.
     */
    public static Blob decryptUsingSignature (CommonPrivateKey rsaKey, Blob contentToDecrypt, String pwd) throws GenericErrorException, CryptoException
    {
		Blob clearContent = null;
		Blob clearSymetricKey = null;
		Blob cryptedBlob = null;
		contentToDecrypt.reinitOffset();
		
		try
		{
			// read the magic
			contentToDecrypt.readDWORD();
			
			// read the challenge to sign
			clearSymetricKey = contentToDecrypt.readBlob();
			
			// read the content crypted with the sym key
			cryptedBlob = contentToDecrypt.readBlob();
		}
		catch (BlobException e)
		{
			throw new CryptoException(CryptoException.E_SECURITY_INTEGRITY);
		}
		
		// derive the key by signing the challenge
		Blob privateKeySignedBlob = rsaKey.sign(clearSymetricKey, CRYPTO_ALGO_SHA256, pwd);
		ICommonSymetricKey tempKey;
		try
		{
			tempKey = new CommonSymetricKey(privateKeySignedBlob.toStringHex());
		}
		catch (InternalErrorException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		catch (DeviceUncompatibilityException e)
		{
			throw new GenericErrorException(GenericErrorException.E_DeviceUncompatibilityException);
		}
    	clearContent = tempKey.decrypt(cryptedBlob);
	    return clearContent;
    }
    
	/**
	 * Validate a password string. No check is currently performed.
	 * @param password the password string
	 * @throws InvalidPasswordFormatException invalid password
	 */
	public static void validatePasswordFormat(String password) throws InvalidPasswordFormatException
	{
	}
}
