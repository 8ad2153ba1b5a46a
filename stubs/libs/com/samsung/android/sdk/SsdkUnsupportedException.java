// Stand-in for the Samsung Pass SDK (com.samsung.android.sdk), which can't be had here.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
