/*
 * Receives FingerprintManager callbacks for a scan and forwards each outcome to the caller's
 * Handler as an empty Message whose what value names the callback: 31 for error, 32 for success,
 * 33 for help and 34 for failed. startAuth registers this same object as the callback, so nothing
 * arrives until it is called. When the Handler is null the outcome is only logged.
 */
package com.elrilix.evidianauthenticator.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Created anew for each startAuth call and passed to authenticate.
     */
    private CancellationSignal cancellationSignal;
    private Context context;

    // ask to notify the UI
    private Handler callback;


    // Constructor
    public FingerprintHandler(Context context, Handler mcallback) {
        this.context = context;
        this.callback = mcallback;
    }

    public void startAuth(FingerprintManager manager,
                          FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without the permission no scan starts and no callback fires, so the caller's Handler
            // receives no message.
            return;
        }

        // Flags 0 and a null Handler make FingerprintManager deliver the callbacks on the main
        // thread's looper.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        Log.d("ELRILIX", "fingerprint startAuth");
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // An error ends the scan, and no further callbacks follow for it.
        Log.d("ELRILIX", "fingerprint onAuthenticationError "+errMsgId+" :"+errString);

        if (callback != null)
        {
            // error message
            callback.sendEmptyMessage(31);
        }
        else
        {
            Log.d("ELRILIX", "onAuthenticationError Handler is null , it is bad : no one to get the message");
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Log.d("ELRILIX", "fingerprint onAuthenticationFailed");
        if (callback != null)
        {
            // failure message
            callback.sendEmptyMessage(34);
        }
        else
        {
            Log.d("ELRILIX", "onAuthenticationFailed Handler is null , it is bad : no one to get the message");
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.d("ELRILIX", "fingerprint onAuthenticationHelp ="+helpString);
        if (callback != null)
        {
            // help message
            callback.sendEmptyMessage(33);
        }
        else
        {
            Log.d("ELRILIX", "onAuthenticationHelp Handler is null , it is bad : no one to get the message");
        }
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {

        Log.d("ELRILIX", "fingerprint onAuthenticationSucceeded");
        if (callback != null)
        {
            // success message
            callback.sendEmptyMessage(32);
        }
        else
        {
            Log.d("ELRILIX", "onAuthenticationError Handler is null , it is bad : no one to get the message");
        }
    }
}
