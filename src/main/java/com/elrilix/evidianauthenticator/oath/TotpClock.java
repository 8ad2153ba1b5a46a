package com.elrilix.evidianauthenticator.oath;

import android.content.Context;

/**
 * Clock of the TOTP codes: the system time.
 */
public class TotpClock {

    public TotpClock(Context context) {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
