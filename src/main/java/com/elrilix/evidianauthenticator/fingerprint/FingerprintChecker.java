/*
 * Checks whether the device can use fingerprint authentication and runs a keystore-backed
 * fingerprint scan on Android 6.0 (API 23, M) and later. The three query methods each fetch
 * FingerprintManager from the given activity, check the USE_FINGERPRINT permission and report
 * hardware presence, enrolled fingerprints or a secured lock screen. initialize runs these checks
 * in turn and then creates an AES/CBC/PKCS7 key, bound to user authentication, under the alias in
 * KEY_NAME. authentify repeats the checks, lets initCipher load that key into an encrypting
 * Cipher, wraps it in a CryptoObject and hands it to FingerprintHandler, which reports the outcome
 * to the caller's Handler. The key must therefore exist in the keystore, which initialize creates,
 * before authentify can start a scan; every call overwrites the shared fields, so an instance
 * holds only the last activity, managers and cipher.
 */
package com.elrilix.evidianauthenticator.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Calling this will get the fingerprint device information from the system
 */
public class FingerprintChecker {
    /**
     * Keystore alias of the fingerprint key: generateKey stores the key under it and initCipher
     * reads it back, so both must see the same value.
     */
    private static final String KEY_NAME = "dqUZla/Vw7vjitArRXbEHguMAyxPZ7bzULGYCsvYkFnGmq3kv6M1If4QdZa6TkKP";
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    /**
     * Set by authentify from the freshly initialized cipher and passed to FingerprintHandler to
     * start the scan.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Used for the keyguard service, the permission checks in initialize and authentify, the
     * Toasts and FingerprintHandler, while FingerprintManager is taken from the activity.
     */
    private Context context;
    private AppCompatActivity activity;

    public FingerprintChecker( Context context) {
        this.context = context;
    }

    /**
     * Returns true only on API 23+ with a FingerprintManager present, USE_FINGERPRINT granted and
     * fingerprint hardware detected; any failed condition yields false, and enrolled fingerprints
     * are not considered.
     */
    public boolean isSystemFingerPrintSupported(AppCompatActivity activity) {
        this.activity = activity;
        // FingerprintManager and its service constant exist only from Android 6.0 (M), so older
        // versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) this.activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null) {
                Log.d("ELRILIX", "isSystemFingerPrintSupported : no fingerprintManager");
                return false;
            }
            // The permission is checked before calling into FingerprintManager because its methods
            // require USE_FINGERPRINT.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ELRILIX", "isSystemFingerPrintSupported : no permission");
                return false;
            }
            Log.d("ELRILIX", "isSystemFingerPrintSupported : " + fingerprintManager.isHardwareDetected());
            return fingerprintManager.isHardwareDetected();
        } else {
            return false;
        }
    }

    /**
     * Same gate as isSystemFingerPrintSupported, but the result is whether at least one
     * fingerprint is enrolled.
     */
    public boolean isSystemFingerPrintEnrolled(AppCompatActivity activity) {
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) this.activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null) {
                Log.d("ELRILIX", "isSystemFingerPrintEnrolled : no fingerprintManager");
                return false;
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ELRILIX", "isSystemFingerPrintEnrolled : no permission");
                return false;
            }
            Log.d("ELRILIX", "isSystemFingerPrintEnrolled : " + fingerprintManager.isHardwareDetected());
            return fingerprintManager.hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    /**
     * Returns whether the lock screen is secured by a PIN, pattern or password, after the API
     * level and permission checks; FingerprintManager is only read for the log line, so its
     * absence does not make the result false.
     */
    public boolean isSystemFingerPrintKeyguardSecure(AppCompatActivity activity) {
        this.activity = activity;
        // Taken from the constructor's context rather than the activity.
        keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) this.activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ELRILIX", "isSystemFingerPrintKeyguardSecure : no permission");
                return false;
            }
            Log.d("ELRILIX", "isSystemFingerPrintKeyguardSecure : " + (fingerprintManager != null && fingerprintManager.isHardwareDetected()));
            // Keystore keys that require user authentication can only be created with a secure
            // lock screen, which is why initialize and authentify demand it too.
            return keyguardManager.isKeyguardSecure();
        } else {
            return false;
        }
    }


    /**
     * Make sure system requirements are met , and that a fingerpring is
     * in place for user, then generate the keystore key
     *
     * @param mainActivity - app context
     * @param handler - unused
     *
     * @return - returns true if the system params are ready to make the fingerprint
     */
    public boolean initialize(AppCompatActivity mainActivity, Handler handler)
    { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return false;
        }

        this.activity = mainActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

            // The checks run in the order hardware, permission, enrolment, secure lock screen, and
            // the first failure returns false; only the permission and lock screen failures show a
            // Toast.
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                Log.d("ELRILIX", "Your device doesn't support fingerprint authentication ");
                return false;
            }
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context,
                        "Please enable the fingerprint permission",
                        Toast.LENGTH_LONG).show();
                Log.d("ELRILIX", "Please enable the fingerprint permission fingerprint ");
                return false;
            }
            // The key generated below has to be unlocked by a fingerprint, so without an enrolled
            // one it could never be used.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                Log.d("ELRILIX", "No fingerprint configured. Please register at least one fingerprint in your device's Settings");
                return false;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                Toast.makeText(context,
                        "Please enable lockscreen security in your device's Settings",
                        Toast.LENGTH_LONG).show();
                Log.d("ELRILIX", "Please enable lockscreen security in your device's Settings fingerprint ");
                return false;
            } else {
                try {
                    Log.d("ELRILIX", "initialize fingerprint : before generatekey ");
                    // Runs on every initialize call, replacing any earlier key under the same
                    // alias; its checked failures arrive as FingerprintException and become false.
                    generateKey();
                } catch (FingerprintException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the same checks as initialize, then prepares the cipher and starts a scan; true means
     * the scan was started, not that the user was recognised, since the match result arrives later
     * as a message on handler. False means a check failed or initCipher could not load the key.
     */
    public boolean authentify(AppCompatActivity mainActivity, Handler handler)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        this.activity = mainActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager =
                    (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                Log.d("ELRILIX", "Your device doesn't support fingerprint authentication ");
                return false;
            }
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context,
                        "Please enable the fingerprint permission",
                        Toast.LENGTH_LONG).show();
                Log.d("ELRILIX", "Please enable the fingerprint permission fingerprint ");
                return false;
            }
            // Unlike initialize, this path returns false without a log line or Toast.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return false;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                Toast.makeText(context,
                        "Please enable lockscreen security in your device's Settings",
                        Toast.LENGTH_LONG).show();
                Log.d("ELRILIX", "Please enable lockscreen security in your device's Settings fingerprint ");
                return false;
            } else {

                Log.d("ELRILIX", "finger initCipher before ");
                if (initCipher()) {
                    Log.d("ELRILIX", "finger startauth before ");
                    // Wrapping the cipher binds the scan to the key, so the keystore lets the
                    // cipher be used only after a successful match.
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);

                    //!\\ we need an handler here, it will get the success or failure
                    FingerprintHandler helper = new FingerprintHandler(context,handler);
                    // A new FingerprintHandler is created for each call, and true is returned
                    // without waiting for its callbacks.
                    helper.startAuth(fingerprintManager, cryptoObject);

                    return true;
                }
            }
        }
        // Reached only when initCipher returned false.
        return  false;
    }




    /**
     * Generate the AES key used for fingerprint authentication in the Android keystore
     */
    private void generateKey() throws FingerprintException {
        // Returns quietly on older versions; initialize has already returned false before calling
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("ELRILIX", "initialize fingerprint : bad OS version ");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The AndroidKeyStore provider keeps the key inside the system keystore, and
                // load(null) must be called before the KeyStore instance can be used.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore");
                keyStore.load(null);

                Log.d("ELRILIX", "initialize fingerprint : generating key ");
                // The key is limited to encrypt and decrypt with CBC and PKCS7 padding and needs
                // user authentication; initCipher must request the same mode and padding,
                // otherwise cipher.init rejects the key.
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                Log.d("ELRILIX", "initialize fingerprint : key generated ");
            } catch (KeyStoreException
                    | NoSuchAlgorithmException
                    | NoSuchProviderException
                    | InvalidAlgorithmParameterException
                    | CertificateException
                    | IOException exc) {
                // Every checked failure is wrapped in one FingerprintException so that initialize
                // handles a single type.
                exc.printStackTrace();
                Log.d("ELRILIX", "initialize fingerprint : generating key failed ");
                throw new FingerprintException(exc);
            }
        }
    }


    /**
     * Initialize the encryption cipher with the keystore key
     *
     * @return - returns true when it goes OK
     */
    public boolean initCipher() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("ELRILIX", "initCipher finger not allowed in this OS version");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Log.d("ELRILIX", "initCipher finger creating cipher");
                // With the platform constants this builds the transformation
                // "AES/CBC/PKCS7Padding", which matches the block mode and padding allowed by
                // generateKey.
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
                Log.d("ELRILIX", "initCipher finger to get Cipher =" + e.getMessage());
                throw new RuntimeException(
                        "initCipher finger to get Cipher", e);
            }
            try {
                Log.d("ELRILIX", "initCipher finger loading keystore");
                // A fresh KeyStore is loaded here, so this works even when generateKey has not run
                // on this instance, as long as the key already exists.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey key =
                        (SecretKey) keyStore.getKey(KEY_NAME, null);
                // Encrypt mode without an IV leaves the keystore to generate a random IV.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                Log.d("ELRILIX", "initCipher finger init done");
                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
                Log.d("ELRILIX", "initCipher finger init failed =" + e.getMessage());
                return false;
            } catch (KeyStoreException
                    | CertificateException | UnrecoverableKeyException
                    | IOException | NoSuchAlgorithmException
                    | InvalidKeyException e) {
                Log.d("ELRILIX", "initCipher finger init failed =" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            Log.d("ELRILIX", "initCipher finger init failed");
            return false;
        }
    }

    /**
     * Generate an exception while managing all finger related stuff
     */
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

}
