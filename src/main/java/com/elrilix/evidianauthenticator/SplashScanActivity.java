/*
 * Started from the scan shortcut, it shows no layout and goes straight to a zxing IntentIntegrator
 * scan. The scan accepts QR codes only, has no beep, locks orientation and uses
 * ScanCaptureActivity as the capture screen. The result comes back through onActivityResult: a
 * cancelled scan just finishes this activity. Scanned text with a known prefix goes to
 * AuthenticatorActivity as the AUTHENTICATOR.EXTRA_URL extra, and any other text opens the welcome
 * screen.
 */
package com.elrilix.evidianauthenticator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Started from the scan shortcut: launches a QR code scan and forwards
 * the scanned content to the authenticator.
 */
public class SplashScanActivity extends AppCompatActivity {

    /**
     * Set when this activity starts the scan; cleared on pause, on any result and when forwarding.
     */
    boolean itwasme  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ELRILIX", "SplashScanActivity oncreate");

        itwasme = true;
        startScan();
        Log.d("ELRILIX", "SplashScanActivity oncreate end");

    }

    private void startScan()
    {
        Log.d("ELRILIX", "SplashScanActivity startScan");

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setCaptureActivity(ScanCaptureActivity.class);

        // initiateScan starts the capture activity for a result, so control returns through
        // onActivityResult below.
        integrator.initiateScan();
        Log.d("ELRILIX", "SplashScanActivity startScan finish called");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the integrator's, and
        // those results go to the superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        Log.d("ELRILIX", "onActivityResult requestCode="+requestCode);
        Log.d("ELRILIX", "onActivityResult itwasme="+ itwasme);
        Log.d("ELRILIX", "onActivityResult hasResult="+ (scanResult != null));
        itwasme = false;

        if (scanResult != null) {
            // Null contents means the scan ended without a code, for example through up or back in
            // ScanCaptureActivity.
            if(scanResult.getContents() == null) {
                Log.d("ELRILIX", "SplashScanActivity Cancelled scan");
                finish();
            } else {
                // the scanned code may hold an OTP secret, only its size is logged
                Log.d("ELRILIX", "SplashScanActivity Scanned length=" + scanResult.getContents().length());
                // handle scan result
                startAuthenticator(scanResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void startAuthenticator( String content) {
        Intent target;
        // Example: text starting with otpauth, or with http (which also matches https), goes to
        // the authenticator with the full text as the URL; any other text opens WelcomeActivity
        // and the content is dropped.
        if(    (content.startsWith("com.elrilix"))
                ||(content.startsWith("otpauth"))
                ||(content.startsWith("http"))) {
            target = new Intent(SplashScanActivity.this,
                    AuthenticatorActivity.class);
            target.putExtra("AUTHENTICATOR.EXTRA_URL", content);

        }else {
            target = new Intent(SplashScanActivity.this,
                    WelcomeActivity.class);
        }

        startActivity(target);
        itwasme = false;
        // Finishing removes this relay from the back stack once the next screen starts.
        finish();
    }

    @Override
    protected void onResume() {
        Log.d("ELRILIX", "SplashScanActivity oncreate");
        super.onResume();
    }

    @Override
    protected void onPause() {
        itwasme = false;
        super.onPause();
    }
}
