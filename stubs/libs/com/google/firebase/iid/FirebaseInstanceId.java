// Stand-in for Firebase instance ids (com.google.firebase.iid), which can't be had here: the token
// is a random id made once per install and kept in the app's shared preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_standin";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * @throws IllegalStateException when FirebaseApp.initializeApp has not run
     */
    public static FirebaseInstanceId getInstance() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null)
            throw new IllegalStateException("FirebaseApp is not initialized");
        return new FirebaseInstanceId(context);
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
