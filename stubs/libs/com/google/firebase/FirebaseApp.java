// Stand-in for Firebase (com.google.firebase), which can't be had here: keeps the application
// context for FirebaseInstanceId. No Google server is reached.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static Context applicationContext = null;

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return the context given to initializeApp, or null before it
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
