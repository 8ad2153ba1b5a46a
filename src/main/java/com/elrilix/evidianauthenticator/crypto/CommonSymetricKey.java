/*
 * Provides AES-CBC encryption and decryption with PKCS5 padding from the "BC" provider, using one
 * key per instance. Each constructor first obtains the key in one of three ways: derived from a
 * password with PBKDF2 over a chosen salt, taken from raw bytes, or generated randomly. It then
 * builds one encrypt and one decrypt Cipher on that key and the shared IV. encrypt and decrypt
 * only run doFinal on those stored ciphers, so key and IV never change after construction. The
 * static helpers derive or generate keys and let provider errors propagate for the constructors to
 * translate.
 */
package com.elrilix.evidianauthenticator.crypto;

import android.util.Log;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Symetric session key used to encrypt / decrypt data
 */
public class CommonSymetricKey extends ICommonSymetricKey {

    /**
     * Fixed 16-byte salts for password derivation. saltIndex 0 selects gSalt, which the first two
     * constructors also use, and saltIndex 1 selects gSaltExchange. The same key comes back only
     * from the same password, salt, iteration count and length.
     */
    private static final byte[] gSalt = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    private static final byte[] gSaltExchange = {(byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01};

    /**
     * Fixed IV given to both ciphers of every instance. Data decrypts only with the IV it was
     * encrypted with, so changing this value makes existing ciphertext unreadable.
     */
    byte[] gIvBytes = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    /**
     * Set by every constructor that returns normally. getKeyBytes exposes its encoded bytes.
     */
    Key mKey = null;
    /**
     * Built once in the constructor and reused. doFinal returns a cipher to its initialized state,
     * so each encrypt or decrypt call handles one whole message, and all calls on one instance
     * share these objects.
     */
    protected Cipher mCipherEncrypt = null;
    protected Cipher mCipherDecrypt = null;

    /**
     * Construct new symetric key from password
     *
     * @param password password
     * @throws InternalErrorException
     * @throws DeviceUncompatibilityException
     */
    public CommonSymetricKey(String password) throws InternalErrorException, DeviceUncompatibilityException {

        try {
            // Fixed parameters of gSalt, 1001 iterations and 128 bits give a 16-byte AES-128 key.
            mKey = deriveSymetricKey(password, gSalt, 1001, 128);
            IvParameterSpec iv = new IvParameterSpec(gIvBytes);
            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey, iv);
            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey, iv);


        } catch (NoSuchProviderException e) {
            // A missing provider, algorithm or padding is reported as device incompatibility. A
            // rejected key spec or key is reported as an internal error.
            throw new DeviceUncompatibilityException();

        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidAlgorithmParameterException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidKeySpecException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException();

        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");
        }
    }


    /**
     * Construct new symetric key from password
     *
     * @param password  password
     * @param nb_iter   Number of iterations used to generate key
     * @param key_len   Key length
     * @throws InternalErrorException
     * @throws DeviceUncompatibilityException
     */
    public CommonSymetricKey(String password, int nb_iter, int key_len) throws InternalErrorException, DeviceUncompatibilityException {

        try {
            // key_len is in bits and must be an AES size: 128, 192 or 256 give a 16, 24 or 32-byte
            // key. Any other size makes cipher init fail with InvalidKeyException, which is
            // reported as InternalErrorException.
            mKey = deriveSymetricKey(password, gSalt, nb_iter, key_len);
            IvParameterSpec iv = new IvParameterSpec(gIvBytes);
            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey, iv);
            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey, iv);


        } catch (NoSuchProviderException e) {
            throw new DeviceUncompatibilityException();

        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidAlgorithmParameterException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidKeySpecException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException();

        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");
        }
    }


    /**
     * Construct new symetric key from password
     * @param password password
     * @param nb_iter Number of iterations used to generate key
     * @param key_len Key length
     * @param saltIndex Salt to use
     * @throws InternalErrorException
     * @throws DeviceUncompatibilityException
     */
    public CommonSymetricKey(String password, int nb_iter, int key_len, int saltIndex) throws InternalErrorException, DeviceUncompatibilityException {
        byte[] salt;

        try {

            // Any index other than 0 or 1 throws InternalErrorException straight out, since none
            // of the catches below match it.
            switch (saltIndex) {
                case 0:
                    salt = gSalt;
                    break;
                case 1:
                    salt = gSaltExchange;
                    break;
                default:
                    throw new InternalErrorException();
            }

            mKey = deriveSymetricKey(password, salt, nb_iter, key_len);

            IvParameterSpec iv = new IvParameterSpec(gIvBytes);
            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey, iv);
            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey, iv);


        } catch (NoSuchProviderException e) {
            throw new DeviceUncompatibilityException();

        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidAlgorithmParameterException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidKeySpecException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException();

        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");
            throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");
        }
    }


    /**
     * Construct new symetric key from raw data
     * @param key Raw data
     * @throws InternalErrorException
     * @throws DeviceUncompatibilityException
     */
    public CommonSymetricKey(byte[] key) throws InternalErrorException, DeviceUncompatibilityException {

        try {
            // The bytes are used as the AES key directly, so their length must be 16, 24 or 32;
            // other lengths fail at init as InternalErrorException. Passing the output of
            // getKeyBytes rebuilds an instance that decrypts what the original encrypted, because
            // the IV is shared.
            mKey = new SecretKeySpec(key, "AES");

            IvParameterSpec iv = new IvParameterSpec(gIvBytes);
            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey, iv);
            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey, iv);

        } catch (NoSuchProviderException e) {
            throw new DeviceUncompatibilityException();

        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();

        } catch (InvalidAlgorithmParameterException e) {
            throw new DeviceUncompatibilityException();

        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance()");
            throw new InternalErrorException();
        }
    }


    /**
     * Construct a new symetric key initialized with a randomly generated key
     * @param keyLength Key size in bits
     * @throws DeviceUncompatibilityException
     * @throws GenericErrorException
     */
    public CommonSymetricKey(int keyLength) throws DeviceUncompatibilityException, GenericErrorException {
        try {
            // keyLength is in bits, e.g. 256 gives a 32-byte key from the BC KeyGenerator with its
            // default randomness.
            mKey = generateSymetricKey(keyLength);
            IvParameterSpec iv = new IvParameterSpec(gIvBytes);
            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey, iv);
            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey, iv);
        } catch (NoSuchProviderException e) {
            throw new DeviceUncompatibilityException();
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new DeviceUncompatibilityException();
        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
            CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");
            // Unlike the other constructors, this one reports an unusable key as
            // GenericErrorException E_INTERNAL.
            throw new GenericErrorException(GenericErrorException.E_INTERNAL);
        }
    }


    @Override
    public byte[] getKeyBytes() throws GenericErrorException {
        // Throws E_NOTINITIALIZED when no key is set. Otherwise it returns the raw key bytes, e.g.
        // 16 bytes for the password-only constructor.
        if (mKey == null) {
            throw new GenericErrorException(GenericErrorException.E_NOTINITIALIZED);
        }
        return mKey.getEncoded();
    }


    /**
     * Encrypt data
     * @param buffer data to encrypt
     * @return Encrypted data
     * @throws CryptoException
     */
    @Override
    public byte[] encrypt(byte[] buffer) throws CryptoException {
        // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of input give 32 bytes of output
        // and 32 bytes give 48.
        try {
            return mCipherEncrypt.doFinal(buffer);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (BadPaddingException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }
    }


    /**
     * Decrypt data
     * @param buffer Data to decrypt
     * @return Decrypted data
     * @throws CryptoException
     */
    @Override
    public byte[] decrypt(byte[] buffer) throws CryptoException {
        // Input whose length is not a multiple of 16 fails with IllegalBlockSizeException. A wrong
        // key usually fails the padding check with BadPaddingException. Both become
        // E_SECURITY_INTERNAL.
        try {
            return mCipherDecrypt.doFinal(buffer);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (BadPaddingException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }
    }

    /**
     * Derives key_len bits with PBKDF2-HMAC-SHA1 through the BC SecretKeyFactory, e.g. key_len 128
     * gives 16 bytes wrapped as an AES key. Only NoSuchAlgorithmException triggers the fallback
     * below. A missing "BC" provider throws NoSuchProviderException to the caller, and a null
     * password throws NullPointerException.
     */
    public static Key deriveSymetricKey(String password, byte[] salt, int nb_iter, int key_len)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        Key retour;

        try {
            // Derive the key
            SecretKeyFactory factory = null;


            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "BC");


            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, nb_iter, key_len);

            SecretKey secretKey = factory.generateSecret(spec);
            byte[] key = secretKey.getEncoded();

            // Here you get a key
            retour = new SecretKeySpec(key, "AES");

        } catch (NoSuchAlgorithmException e) {
            // The fallback uses Bouncy Castle's lightweight PBKDF2 generator, which defaults to
            // SHA-1. It takes the password as bytes from String.getBytes in the platform charset
            // rather than as chars.
            PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
            generator.init(password.getBytes(), salt, nb_iter);
            // Generate a key of key_len bits
            KeyParameter params = (KeyParameter) generator.generateDerivedParameters(key_len);
            byte[] key = params.getKey();
            retour = new SecretKeySpec(key, "AES");
        }
        return retour;
    }

    /**
     * Draws a fresh random AES key of _size bits from the BC KeyGenerator. Provider and algorithm
     * failures go to the caller.
     */
    public static Key generateSymetricKey(int _size) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator key_gener;
        Key k;

        key_gener = KeyGenerator.getInstance("AES", "BC");
        key_gener.init(_size);
        k = key_gener.generateKey();
        return k;
    }


}
