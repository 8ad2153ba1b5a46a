// Stand-in for the Samsung Pass SDK (com.samsung.android.sdk.pass), which can't be had here: no
// finger is registered and identification is not available.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new UnsupportedOperationException("Samsung Pass is not available on this device");
    }

    public void cancelIdentify() {
        throw new UnsupportedOperationException("Samsung Pass is not available on this device");
    }

    public void registerFinger(Context context, RegisterListener listener) {
        throw new UnsupportedOperationException("Samsung Pass is not available on this device");
    }
}
