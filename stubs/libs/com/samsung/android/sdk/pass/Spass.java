// Stand-in for the Samsung Pass SDK (com.samsung.android.sdk.pass), which can't be had here: this
// is never a Samsung device, so initialize fails and the app takes the system fingerprint path.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not available on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }

    public String getVersionName() {
        return "";
    }
}
