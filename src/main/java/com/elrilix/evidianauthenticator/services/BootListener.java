package com.elrilix.evidianauthenticator.services;

import android.content.Context;
import android.content.Intent;

/**
 * Told when the device has finished booting.
 */
public interface BootListener {
    void onBootCompleted(Context context, Intent intent);
}
