/*
 * Holds an RSA private key and uses it to decrypt and to sign. The key is either passed in
 * ready-made or rebuilt by initKey from unsigned big-endian modulus and private exponent bytes.
 * decrypt reads one RSA block with PKCS#1 padding. When more bytes follow that block, the first 32
 * bytes of its plaintext become an AES key for an AES-CBC tail, and the two plaintexts are joined.
 * sign hashes with SHA-1 or SHA-256 and signs with the same key.
 */
package com.elrilix.evidianauthenticator.crypto;

import android.util.Log;

import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA private key
 */
public class CommonPrivateKey extends ICommonPrivateKey {


    /**
     * Used by decrypt and sign. It is assigned by the PrivateKey constructor and by initKey, but
     * the raw-data constructor does not assign it itself.
     */
    public PrivateKey mPrivateKey;

    /**
     * Construct a RSA private key from raw data
     *
     * @param privateKeyRawData Raw data
     * @throws BlobException If an error occurred reading raw data
     * @throws DeviceUncompatibilityException If the key cannot be built on this device
     */
    public CommonPrivateKey(byte[] privateKeyRawData) throws BlobException, DeviceUncompatibilityException {
        super(privateKeyRawData);
    }

    /**
     * Construct a RSA private key from current object
     * @param privateKey PrivateKey instance
     */
    public CommonPrivateKey(PrivateKey privateKey) {
        mPrivateKey = privateKey;
    }


    /**
     * Builds the key through the default RSA KeyFactory. A missing RSA algorithm and a rejected
     * key spec both end as DeviceUncompatibilityException.
     */
    @Override
    public void initKey(byte[] modulus, byte[] privateExponent) throws DeviceUncompatibilityException {

        RSAPrivateKeySpec rsaPrivSpec;

        // Signum 1 reads each array as an unsigned big-endian magnitude, so a leading byte 0x80
        // gives 128 rather than a negative number.
        rsaPrivSpec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
        try {
            mPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(rsaPrivSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();
        } catch (InvalidKeySpecException e) {
            throw new DeviceUncompatibilityException();
        }
    }


    @Override
    public byte[] decrypt(byte[] toDecrypt, String provider) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException {

        Cipher cipher;
        try {
            // A null or empty provider lets the JCA choose one, while the AES step below always
            // uses "BC". An unknown provider name becomes InternalErrorException, and a missing
            // algorithm or padding becomes DeviceUncompatibilityException.
            if ((provider == null) || (provider.length() <= 0))
                cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            else
                cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", provider);
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceUncompatibilityException();
        } catch (NoSuchPaddingException e) {
            throw new DeviceUncompatibilityException();
        } catch (NoSuchProviderException e) {
            throw new InternalErrorException();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RequiredKeyNotReadableException();
        }

        // The code treats this value as the size of one RSA ciphertext block, e.g. 256 bytes for a
        // 2048-bit modulus. It relies on the provider reporting the modulus length in decrypt
        // mode.
        int inputblocksize = cipher.getBlockSize();

        if (toDecrypt.length < inputblocksize) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }

        try {

            byte[] result_rsa = cipher.doFinal(toDecrypt, 0, inputblocksize);

            // no more data to decrypt
            if (toDecrypt.length == inputblocksize)
                return result_rsa;

            // Extract AES key
            byte[] aesKey = new byte[32];
            // The first 32 bytes form a 256-bit AES key. An RSA plaintext shorter than 32 bytes
            // makes arraycopy throw, which the last handlers turn into CryptoException.
            System.arraycopy(result_rsa, 0, aesKey, 0, 32);
            Key key = new SecretKeySpec(aesKey, "AES");

            Cipher c = null;

            // Each setup failure is logged by name and rethrown as InternalErrorException. Because
            // this sits inside the outer try, its final catch of Exception converts that into
            // CryptoException.
            try {
                IvParameterSpec myIv = new IvParameterSpec(new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                c = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
                c.init(Cipher.DECRYPT_MODE, key, myIv);
            } catch (NoSuchProviderException e) {
                CommonTools.Log(Log.ERROR, "NoSuchProviderException in RSADecrypt");
                throw new InternalErrorException();
            } catch (NoSuchAlgorithmException e) {
                CommonTools.Log(Log.ERROR, "NoSuchAlgorithmException in RSADecrypt");
                throw new InternalErrorException();
            } catch (InvalidAlgorithmParameterException e) {
                CommonTools.Log(Log.ERROR, "InvalidAlgorithmParameterException in RSADecrypt");
                throw new InternalErrorException();
            } catch (NoSuchPaddingException e) {
                CommonTools.Log(Log.ERROR, "NoSuchPaddingException in RSADecrypt");
                throw new InternalErrorException();
            } catch (InvalidKeyException e) {
                CommonTools.Log(Log.ERROR, "InvalidKeyException in RSADecrypt");
                throw new InternalErrorException();
            }

            // CBC with PKCS5 padding needs the tail to be a multiple of 16 bytes. For example, 304
            // input bytes with a 256-byte block leave 48 bytes, which decrypt to 32 to 47 bytes of
            // data.
            byte[] result_aes = c.doFinal(toDecrypt, inputblocksize, toDecrypt.length - inputblocksize);

            // The output is the RSA plaintext after the key, followed by the AES plaintext. For
            // example, a 40-byte RSA plaintext keeps 8 bytes, and with 40 AES bytes the result is
            // 48 bytes.
            byte[] data = new byte[(result_rsa.length - aesKey.length) + result_aes.length];
            System.arraycopy(result_rsa, aesKey.length, data, 0, result_rsa.length - aesKey.length);
            System.arraycopy(result_aes, 0, data, result_rsa.length - aesKey.length, result_aes.length);

            return data;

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



    /**
     * Only SHA1 and SHA256 map to a JCA signature name. MD5 and any other code give
     * E_NOTIMPLEMENTED before any provider is looked up.
     */
    @Override
    public byte[] sign(byte[] buffer, int hashAlgorithm, String provider) throws GenericErrorException, CryptoException {

        String signatureAlgorithm;

        switch (hashAlgorithm) {

            case CryptoManager.CRYPTO_ALGO_MD5:
                throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
            case CryptoManager.CRYPTO_ALGO_SHA1:
                signatureAlgorithm = "SHA1withRSA";
                break;
            case CryptoManager.CRYPTO_ALGO_SHA256:
                signatureAlgorithm = "SHA256withRSA";
                break;
            default:
                throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
        }

        try {

            Signature signature;
            if ((provider == null) || (provider.length() <= 0))
                signature = Signature.getInstance(signatureAlgorithm);
            else
                signature = Signature.getInstance(signatureAlgorithm, provider);

            signature.initSign(mPrivateKey);
            signature.update(buffer);

            return signature.sign();

        } catch (SignatureException e) {
            // With a named provider, a SignatureException is reported as an incorrect token PIN.
            // With the default provider, it is reported as an internal error.
            if ((provider == null) || (provider.length() <= 0))
                throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
            else
                throw new CryptoException(CryptoException.E_TOKMGR_TOKENPININCORRECT);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoException.E_SECURITY_UNSUPPORTEDALGO);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (NoSuchProviderException e) {
            throw new GenericErrorException(GenericErrorException.E_BADPARAMETERS);
        }

    }



}
