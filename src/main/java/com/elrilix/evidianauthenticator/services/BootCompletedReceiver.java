/*
 * Forwards the boot broadcast to the application singleton's onBootCompleted.
 */
package com.elrilix.evidianauthenticator.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrilix.evidianauthenticator.AuthenticatorApplication;

/**
 * Hands BOOT_COMPLETED on to the application object.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with another action, or one that arrives before the application instance
        // exists, is dropped without a call.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && AuthenticatorApplication.getInstance() != null)
            AuthenticatorApplication.getInstance().onBootCompleted(context, intent);
    }
}
