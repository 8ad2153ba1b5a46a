/*
 * Wraps an RSA public key for comparison and encryption. The key is either passed in ready-made or
 * rebuilt by internalInitKey from unsigned big-endian modulus and exponent bytes. encrypt produces
 * a single PKCS#1 RSA block with the default provider. That is the form CommonPrivateKey.decrypt
 * returns unchanged when no AES tail follows.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA public key
 */
public class CommonPublicKey extends ICommonPublicKey {

    /**
     * Null until set by the PublicKey constructor or by internalInitKey. The raw-data and modulus
     * constructors leave construction to the superclass.
     */
    private PublicKey mPublicKey;

    /**
     * Constructs a RSA public key from raw data
     * @param publicKeyRawData Raw data
     * @throws BlobException If an error occurred reading raw data
     * @throws DeviceUncompatibilityException If the key cannot be built on this device
     */
    public CommonPublicKey(byte[] publicKeyRawData) throws BlobException, DeviceUncompatibilityException {
        super(publicKeyRawData);
    }

    /**
     * Constructs a public key from current object
     * @param publicKey PublicKey instance
     */
    public CommonPublicKey(PublicKey publicKey) {
        mPublicKey = publicKey;
    }

    /**
     * Constructs a RSA public key from modulus and public exponent
     * @param modulus Modulus
     * @param publicExponent Public exponent
     * @throws DeviceUncompatibilityException If the key cannot be built on this device
     */
    public CommonPublicKey(byte[] modulus, byte[] publicExponent) throws DeviceUncompatibilityException {
        super(modulus, publicExponent);
    }


    /**
     * Returns false when this key is unset, when the other is null, or when the other is not a
     * CommonPublicKey. Otherwise it is PublicKey.equals on the two wrapped keys, so an unset other
     * key also gives false.
     */
    @Override
    public boolean internalEquals(ICommonPublicKey otherICommonPublicKey) {

        CommonPublicKey otherCommonPublicKey;

        if (mPublicKey == null) {
            return false;
        } else if (otherICommonPublicKey == null) {
            return false;
        } else {
            try {
                // A failed cast is caught and turned into false instead of propagating.
                otherCommonPublicKey = (CommonPublicKey) otherICommonPublicKey;
            } catch (ClassCastException e) {
                return false;
            }
            return mPublicKey.equals(otherCommonPublicKey.mPublicKey);
        }
    }


    @Override
    public void internalInitKey(byte[] modulus, byte[] publicExponent) throws DeviceUncompatibilityException {

        // Null inputs are reported as DeviceUncompatibilityException, the same type as a rejected
        // key spec.
        if ((modulus == null) || (publicExponent == null)) {
            throw new DeviceUncompatibilityException();
        }

        RSAPublicKeySpec rsapublicKeySpec;
        // Signum 1 keeps the bytes unsigned, e.g. exponent bytes 01 00 01 give 65537.
        rsapublicKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
        try {
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(rsapublicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeySpecException e) {
            throw new DeviceUncompatibilityException();
        }

    }


    /**
     * This method takes no provider parameter, unlike CommonPrivateKey.decrypt, so the default JCA
     * provider is always used.
     */
    @Override
    public byte[] encrypt(byte[] buffer) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException {

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();
        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        }


        try {
            // An InvalidKeyException is printed and reported as RequiredKeyNotReadableException.
            cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RequiredKeyNotReadableException();
        }

        try {
            // The whole buffer must fit in one block, since PKCS#1 padding takes 11 bytes; a
            // 2048-bit key therefore accepts at most 245 bytes. Larger input, like any other
            // failure here, becomes CryptoException E_SECURITY_INTERNAL.
            return cipher.doFinal(buffer, 0, buffer.length);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (BadPaddingException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (Exception e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }

    }


}
