// Part of the replacement authentication server (the real one can't be had here); see AuthServer.
package authserver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the replacement authentication server (see AuthServer): the server side of the
 * QR-entry formats the app reads (AuthenticatorContext.analyseScan, OperationFactory,
 * Operation_Enroll, Operation_Decrypt, StoredKey.initFromBlobKey, ICommonPrivateKey) and of the
 * code obfuscation (ICommonTools/CommonTools.obfuscate). JDK crypto only.
 */
final class QrCrypto {
    /** Blob version the app accepts for part headers, the outer blob and key blobs. */
    static final int BLOB_VERSION = 1;
    static final int OP_ENROLL = 0;
    static final int OP_DECRYPT = 1;
    /** Enroll payload version: carries the mobile virtual ID, so codes are bound to the device. */
    static final int ENROLL_VERSION = 2;
    /** Decrypt payload version: the cipher is the rest of the blob. */
    static final int DECRYPT_VERSION = 1;
    static final int KEY_USAGE_PERSONAL = 1;
    static final int KEY_TYPE_USERPRIV = 2;
    /** Digest selectors of CommonTools.obfuscate (CryptoManager.CRYPTO_ALGO_*). */
    static final int ALGO_MD5 = 0x00030001;
    static final int ALGO_SHA256 = 0x00030004;
    static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    /** The app's common QR key (ICommonSymetricKey.gKey) and IV: 16 zero bytes each. */
    private static final byte[] QR_KEY = new byte[16];
    private static final byte[] ZERO_IV = new byte[16];

    static final SecureRandom RANDOM = new SecureRandom();

    private QrCrypto() {
    }

    /** Big-endian writer matching the app's Blob reads. */
    static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out b(int v) { b.write(v); return this; }
        Out word(int v) { return b(v >> 8).b(v); }
        Out dword(int v) { return word(v >>> 16).word(v); }
        Out bytes(byte[] v) { b.writeBytes(v); return this; }
        Out blob16(byte[] v) { return word(v.length).bytes(v); }
        Out mini(byte[] v) { return check(v.length).b(v.length).bytes(v); }

        /** string8: one length byte, so at most 255 bytes. */
        Out str(String v) { return mini(v.getBytes(StandardCharsets.UTF_8)); }

        private Out check(int len) {
            if (len > 255)
                throw new IllegalArgumentException("field longer than 255 bytes");
            return this;
        }

        byte[] get() { return b.toByteArray(); }
    }

    static KeyPair newRsaKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, RANDOM);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key blob of StoredKey.initFromBlobKey: version, key type, WORD n, modulus, d (n bytes each). */
    static byte[] privateKeyBlob(KeyPair kp) {
        RSAPrivateKey k = (RSAPrivateKey) kp.getPrivate();
        int n = (k.getModulus().bitLength() + 7) / 8;
        return new Out().b(BLOB_VERSION).b(KEY_TYPE_USERPRIV).word(n)
                .bytes(unsigned(k.getModulus(), n)).bytes(unsigned(k.getPrivateExponent(), n)).get();
    }

    private static byte[] unsigned(BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
        return out;
    }

    /** Enroll (op 0) payload, version 2, as Operation_Enroll.InitOperationFromBlob reads it. */
    static byte[] enrollPayload(String controlCode, String keyId, String userId, String prettyName,
                                KeyPair kp, String mobileVirtualId) {
        return new Out().b(ENROLL_VERSION)
                .b(0).b(0)              // no IMEI check, empty IMEI list
                .str(controlCode)
                .b(0)                   // protection: none asked by the server
                .str(keyId).str("")     // key ID, no personal key wrapping
                .str(userId).str(prettyName)
                .b(KEY_USAGE_PERSONAL)
                .blob16(privateKeyBlob(kp))
                .str(mobileVirtualId).str("Android")
                .b(0)                   // no web servers
                .b(0)                   // allowed functions
                .get();
    }

    /**
     * Decrypt (op 1) payload, version 1: the OTP, RSA-encrypted to the enrolled key, with the
     * extra obfuscation bytes the device applies last.
     */
    static byte[] decryptPayload(String keyId, String userId, byte[] otpObfuscation, String otp, KeyPair kp) {
        byte[] salt = randomBytes(4);
        byte[] plain = new Out().mini(salt).str(otp).get();
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) kp.getPublic(), RANDOM);
            return new Out().b(DECRYPT_VERSION).str(keyId).str(userId).mini(otpObfuscation)
                    .bytes(c.doFinal(plain)).get();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps an operation payload as QR-entry parts: the outer blob (version, framework ID,
     * operation, blob16 payload) is AES-128-CBC encrypted with the common QR key, then split into
     * parts that each carry [version][count][index][size]. Returns the Base64 text of each part.
     */
    static String[] wrap(int operation, byte[] payload, int parts) {
        if (parts < 1 || parts > 50)
            throw new IllegalArgumentException("parts must be 1..50");
        byte[] outer = new Out().b(BLOB_VERSION).dword(RANDOM.nextInt()).b(operation).blob16(payload).get();
        byte[] enc;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(QR_KEY, "AES"), new IvParameterSpec(ZERO_IV));
            enc = c.doFinal(outer);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String[] out = new String[parts];
        int chunk = (enc.length + parts - 1) / parts;
        for (int k = 0; k < parts; k++) {
            byte[] part = Arrays.copyOfRange(enc, Math.min(k * chunk, enc.length), Math.min((k + 1) * chunk, enc.length));
            out[k] = Base64.getEncoder().encodeToString(
                    new Out().b(BLOB_VERSION).b(parts).b(k).b(part.length).bytes(part).get());
        }
        return out;
    }

    /** CommonTools.obfuscate(s, name, alg): shift each character by a digest of name. */
    static String obfuscate(String s, String name, int algorithm) {
        try {
            String alg = algorithm == ALGO_SHA256 ? "SHA-256" : algorithm == 0x00030002 ? "SHA-1" : "MD5";
            return obfuscate(s, MessageDigest.getInstance(alg).digest(name.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ICommonTools.obfuscate(s, bytes); an empty array leaves s as it is. */
    static String obfuscate(String s, byte[] d) {
        if (d.length == 0)
            return s;
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.length(); k++)
            b.append(CHARS.charAt((CHARS.indexOf(s.charAt(k)) + (d[k % d.length] & 0xFF)) % CHARS.length()));
        return b.toString();
    }

    /** A random code over the app's code alphabet. */
    static String randomCode(int len) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < len; k++)
            b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return b.toString();
    }

    static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }

    static String randomId() {
        StringBuilder b = new StringBuilder();
        for (byte x : randomBytes(16))
            b.append(String.format("%02x", x));
        return b.toString();
    }
}
