/*
 * Exercises fingerprint unlocking in the PIN dialog. A security provider is registered before each
 * test and removed after it; it answers the AndroidKeyStore key store and AES key generator and
 * keeps every generated key in one static map by alias, so a key made when the switch is turned on
 * can be found again after a relaunch. sensorWithAFinger readies the shadow sensor with one finger
 * and a secure keyguard. The tests then flip the settings switch, relaunch, and drive the sensor's
 * failures and successes, or check the cases with no sensor and with no fingerprint service.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The fingerprint in the PIN dialog: Robolectric's fingerprint manager is the sensor, DeviceKeyStore the device's key store. */
public class FingerprintTest extends AppDriver {

    /** Stand-in for the device's AndroidKeyStore (the host's part): AES keys kept in memory by alias. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static so that the Generator and Store instances, which the provider machinery creates
         * separately by class name, see the same keys; removeKeyStore does not clear it, so keys
         * persist across tests in the same JVM.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            // Named AndroidKeyStore so that lookups by that provider name land here, and so that
            // removeKeyStore can take it out by the same name.
            super("AndroidKeyStore", 1.0, "test stand-in");
            // Each entry maps a service type and algorithm to a class name that is instantiated
            // reflectively, which is why both nested classes are public with implicit no-argument
            // constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;
            /**
             * Only this overload records an alias, and it casts the spec to KeyGenParameterSpec,
             * so any other spec type throws ClassCastException; after the other two overloads the
             * alias stays null and the key is stored under a null key, which HashMap allows.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int size, SecureRandom random) { }
            @Override protected SecretKey engineGenerateKey() {
                // Every key has the same fixed 16 bytes, so any two keys from this generator are
                // equal; a second key under an existing alias replaces the first in KEYS.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * The password is ignored, and an unknown alias gives null.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            /**
             * Loading reads nothing, so the store's content is always whatever KEYS holds at the
             * time.
             */
            @Override public void engineLoad(InputStream stream, char[] password) { }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            /**
             * Setting and deleting entries do nothing, so keys enter only through Generator and no
             * caller can remove them.
             */
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
        }
    }

    @Before
    public void deviceKeyStore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // addProvider appends at the lowest priority, so this provider serves requests that name
        // AndroidKeyStore rather than default lookups by algorithm alone.
        Security.addProvider(new DeviceKeyStore());
    }

    @After
    public void removeKeyStore() {
        // addProvider returns -1 and installs nothing when a provider of that name is already
        // present, so this removal is what lets the next test register a fresh instance.
        Security.removeProvider("AndroidKeyStore");
    }

    private ShadowFingerprintManager sensorWithAFinger() {
        // Shadow.extract reaches Robolectric's shadow behind the framework's FingerprintManager,
        // whose hardware and enrolled-finger state is then set.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return sensor;
    }

    @Test
    public void pinDialogTakesAMatchingFingerAndRefusesAWrongOne() throws Exception {
        ShadowFingerprintManager sensor = sensorWithAFinger();
        Activity main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_settings);
        Activity pref = follow(main);
        CompoundButton finger = pref.findViewById(R.id.pref_fingerprint_switch);
        // The switch is enabled only because sensorWithAFinger ran first;
        // withoutSensorTheSwitchIsOffAndDisabled checks the opposite case.
        assertTrue(finger.isEnabled());
        finger.performClick();
        shadowOf(pref).clickMenuItem(android.R.id.home);

        // The setting is checked on a fresh launch: the dialog shown there must offer the
        // fingerprint image.
        Activity again = relaunchLater();
        Dialog pin = pinDialog(again).getDialog();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.kbd_fingerprint_img).getVisibility());
        // The failed match is delivered through the main looper, so the looper is idled before the
        // error text is read, and the dialog must still be open.
        sensor.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertEquals(again.getString(R.string.error_wrong_fingerpint), ((TextView) pin.findViewById(R.id.message)).getText().toString());
        assertTrue(pin.isShowing());
        sensor.authenticationSucceeds();
        // A second of idling lets any work that the success posts with a delay run before the
        // dialog is expected gone and the accounts overlay hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(pinDialog(again));
        assertEquals(View.GONE, again.findViewById(R.id.fragment_accounts_overlay).getVisibility());
    }

    @Test
    public void aNewPinIsTypedOnTheKeypadWithTheFingerprintOn() throws Exception {
        sensorWithAFinger();
        // The fingerprint preference is written straight into the AuthenticatorActivity
        // preferences file before launch, so the PIN is created with fingerprint already on.
        context.getSharedPreferences("AuthenticatorActivity", 0).edit().putBoolean("prefFingerPrint", true).commit();
        Activity main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_settings);
        Activity pref = follow(main);
        pref.findViewById(R.id.pref_change_pin_layout).performClick();
        confirm(pref);
        Dialog ask = pinDialog(pref).getDialog();
        // With fingerprint on, the dialog that asks for the current PIN opens with its keypad row
        // hidden, so open_keyboard must be tapped before anything can be typed.
        assertEquals(View.GONE, ask.findViewById(R.id.kbd_line1).getVisibility());
        ask.findViewById(R.id.open_keyboard).performClick();
        // The current PIN first, then the new one twice; the keypad stays visible for the new-PIN
        // steps without another tap.
        enterPin(pinDialog(pref), "1234");
        assertEquals(View.VISIBLE, pinDialog(pref).getDialog().findViewById(R.id.kbd_line1).getVisibility());
        enterPin(pinDialog(pref), "5678");
        enterPin(pinDialog(pref), "5678");
        shadowOf(pref).clickMenuItem(android.R.id.home);

        Activity again = relaunchLater();
        // The relaunch proves that the new PIN was stored: after opening the keypad, 5678 must
        // close the dialog.
        pinDialog(again).getDialog().findViewById(R.id.open_keyboard).performClick();
        enterPin(pinDialog(again), "5678");
        assertNull(pinDialog(again));
    }

    @Test
    public void withoutSensorTheSwitchIsOffAndDisabled() {
        // The stored preference says on, but with no sensor prepared the switch must read off and
        // be disabled, so device state overrides the saved value.
        context.getSharedPreferences("AuthenticatorActivity", 0).edit().putBoolean("prefFingerPrint", true).commit();
        Activity main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_settings);
        CompoundButton finger = follow(main).findViewById(R.id.pref_fingerprint_switch);
        assertFalse(finger.isChecked());
        assertFalse(finger.isEnabled());
    }

    @Test
    public void withoutFingerprintServiceTheSecuritySummaryCloses() {
        // The fingerprint system service is made unavailable, so asking the context for it yields
        // nothing.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        // AsyncTask work then runs inline on the calling thread, so whatever the summary starts
        // has finished by the time confirm returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_securitysummary);
        confirm(main);
        // Without the service the summary must neither leave a dialog up nor finish the activity.
        assertNull(shownDialog(main));
        assertFalse(main.isFinishing());
    }
}
