/*
 * Opens the security summary three times on an unlocked app whose device has NFC and a fingerprint
 * sensor with one enrolled fingerprint. Each round checks that the progress dialog was shown and
 * is gone again. It checks that the summary marks the same three checks as failed and shows their
 * messages. Closing the summary then brings the fingerprint tip, then the NFC tip, then no tip.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drawer → security summary: a progress dialog, the checks, then one tip a time. */
public class SecuritySummaryTest extends AppDriver {

    /**
     * The OK marks of the eight checks, in the summary's order; three of them are expected to be
     * hidden.
     */
    private static final int[] OK = {R.id.security_deviceid_ok, R.id.security_devicekey_ok, R.id.security_devicescure_ok,
            R.id.security_devicesecurity_ok, R.id.security_appsecurity_ok, R.id.security_servicecert_ok,
            R.id.security_servercnx_ok, R.id.security_servercert_ok};

    @Test
    public void summaryShowsEachCheckThenTheFingerprintAndNfcTipsOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // AsyncTask work runs on the calling thread, so the checks have finished and the progress
        // dialog is closed by the time the drawer item returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = unlockedWithNewPin("1234");

        String[] tips = {main.getString(R.string.tip_finger_desc), main.getString(R.string.tip_nfc_desc), null};
        for (String tip : tips) {
            drawer(main, R.id.nav_securitysummary);
            ProgressDialog progress = null;
            // The last ProgressDialog among all dialogs shown so far is kept, which is this
            // round's one; if none had been shown, the lookup below would fail on null.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof ProgressDialog) progress = (ProgressDialog) shown;
            }
            assertEquals(main.getString(R.string.security_check_in_progress), shadowOf(progress).getMessage().toString());
            assertFalse(progress.isShowing());
            AlertDialog summary = shownDialog(main);
            assertEquals(main.getString(R.string.security_failed_msg),
                    ((TextView) summary.findViewById(R.id.message_error)).getText().toString());
            for (int ok : OK) {
                // Device security, server connection and server certificate fail here; every other
                // check shows its OK mark.
                boolean failed = ok == R.id.security_devicesecurity_ok || ok == R.id.security_servercnx_ok || ok == R.id.security_servercert_ok;
                assertEquals(failed ? View.GONE : View.VISIBLE, summary.findViewById(ok).getVisibility());
            }
            assertEquals(main.getString(R.string.security_is_device_protected_err),
                    ((TextView) summary.findViewById(R.id.security_devicesecurity_err_msg)).getText().toString());
            // the server's connection and certificate are not checked here, so they do not pass
            assertEquals(main.getString(R.string.security_connexion_err),
                    ((TextView) summary.findViewById(R.id.security_servercnx_err_msg)).getText().toString());
            assertEquals(main.getString(R.string.security_server_certificate_err),
                    ((TextView) summary.findViewById(R.id.security_servercert_err_msg)).getText().toString());
            // Closing the summary with its positive button is what brings up this round's tip.
            summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            AlertDialog shown = shownDialog(main);
            // The third round has no tip left: each tip is shown once, after which closing the
            // summary opens no dialog.
            if (tip == null) {
                assertNull(shown);
            } else {
                assertEquals(tip, ((TextView) shown.findViewById(R.id.message)).getText().toString());
                // The tip is closed with its negative button before the next round opens the
                // summary again.
                shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
    }
}
