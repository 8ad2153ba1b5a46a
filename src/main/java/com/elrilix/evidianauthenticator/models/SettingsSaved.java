/*
 * Keeps an in-memory copy of authentication timestamps, PIN failure counters, a protection
 * setting, a data version and a notification token, and mirrors each value into the private
 * "ElrilixAuthenticatorPref" SharedPreferences file. The constructor that takes a token loads
 * every stored field, replaces the token field, then writes the fields back through the same
 * setters callers use. The getters return only the in-memory fields, while getNotificationToken
 * reads the preferences directly and falls back to Firebase when nothing is stored.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Mirrors authentication timestamps and counters in the "ElrilixAuthenticatorPref" preferences.
 * Each setter commits its key before updating the field.
 */
public class SettingsSaved {

    private int authProtection = 0;
    private long lastGoodPin = 0;
    private long lastBadPin = 0;
    private int badPinTries = 0;
    private long lastGoodBio = 0;
    private long lastGoodOtCard = 0;
    private long lastGoodMyID = 0;
    /**
     * getSettings reads the stored version into a local variable and never assigns this field, so
     * saveSettings always writes the initial 4 unless setVersion was called first.
     */
    private int version = 4;

    /**
     * Only the setter and constructor assign this field; getNotificationToken reads the preference
     * instead, so the field is never read in this class.
     */
    private String notificationToken ="";
    private String gcmid = "";
    private String authid = "";

    public void setLastGoodMyID(long d,Context context) {
        savePrefEntry("lastGoodMyID",d,context);
        this.lastGoodMyID = d;
    }

    public void setLastGoodOtCard(long d,Context context) {
        savePrefEntry("lastGoodOtCard",d,context);
        this.lastGoodOtCard = d;
    }

    public void setLastGoodBio(long d,Context context) {
        savePrefEntry("lastGoodBio",d,context);
        this.lastGoodBio = d;
    }

    public void setBadPinTries(int d,Context context) {
        savePrefEntry("badPinTries",d,context);
        this.badPinTries = d;
    }

    public void setAuthProtection(int d,Context context) {
        savePrefEntry("authProtection",d,context);
        this.authProtection = d;
    }
    public void setVersion(int d,Context context) {
        savePrefEntry("version",d,context);
        this.version = d;
    }

    public void setLastGoodPin(long d,Context context) {
        Log.d("ELRILIX", "setLastGoodPin =" +d);
        savePrefEntry("lastGoodPin",d,context);
        this.lastGoodPin = d;
    }

    public void setLastBadPin(long d,Context context) {
        savePrefEntry("lastBadPin",d,context);
        this.lastBadPin = d;
    }




    /**
     * Loads nothing, so every getter returns its field default (0) until a setter is called on
     * this instance.
     */
    @SuppressWarnings("unused")
    public SettingsSaved(Context context) {

    }


    /**
     * saveSettings writes the eight numeric fields but not the token, so the token passed here
     * stays in memory only and the stored notificationToken key is unchanged.
     */
    public SettingsSaved(String notificationToken, Context context) {
        getSettings(context);
        this.notificationToken = notificationToken;
        saveSettings(context);
    }

    private String getPrefEntryString(String key,Context context) {
        // A missing key yields "" here and 0 from the two numeric readers below, which is why a
        // fresh install loads all-zero values.
        return context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).getString(key,"");
    }
    private long getPrefEntryLong(String key,Context context) {
        return context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).getLong(key,0);
    }
    private int getPrefEntryInt(String key,Context context) {
        return context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).getInt(key,0);
    }




    /**
     * commit() writes synchronously; each call opens its own editor, so a full saveSettings
     * performs eight separate commits rather than one batch.
     */
    private void savePrefEntry(String key,long val,Context context) {
        SharedPreferences.Editor e = context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).edit();
        e.putLong(key,val);
        e.commit();
    }
    private void savePrefEntry(String key,int val,Context context) {
        SharedPreferences.Editor e = context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).edit();
        e.putInt(key,val);
        e.commit();
    }

    private void savePrefEntry(String key,String val,Context context) {
        SharedPreferences.Editor e = context.getApplicationContext().getSharedPreferences("ElrilixAuthenticatorPref", Context.MODE_PRIVATE).edit();
        e.putString(key,val);
        e.commit();
    }

    private void getSettings(Context context) {

        // Keys added in later data versions are read only when the stored version covers them.
        // Example: a stored version of 3 loads lastGoodBio and lastGoodOtCard but leaves
        // lastGoodMyID at its 0 default, and a store with no version key (0) loads only the four
        // base keys.
        int version = getPrefEntryInt("version",context);

        this.authProtection = getPrefEntryInt("authProtection",context);
        this.lastGoodPin = getPrefEntryLong("lastGoodPin",context);
        Log.d("ELRILIX", "getLastGoodPin  from pref=" +this.lastGoodPin);
        this.lastBadPin = getPrefEntryLong("lastBadPin",context);
        this.badPinTries = getPrefEntryInt("badPinTries",context);


        if (version>=2) {
            this.lastGoodBio = getPrefEntryLong("lastGoodBio",context);

        }

        if (version>=3) {
            this.lastGoodOtCard = getPrefEntryLong("lastGoodOtCard",context);
        }

        if (version>=4) {
            this.lastGoodMyID = getPrefEntryLong("lastGoodMyID",context);
        }

    }


    /**
     * Keys are overwritten with 0 or "" rather than removed, one commit each. Version 4 means a
     * later load reads the bio, OT card and MyID values.
     */
    public boolean deleteSettings(Context context) {

        int currentVersion = 4;

        setVersion(currentVersion,context);
        setAuthProtection(0,context);
        setLastGoodMyID(0,context);
        setLastGoodPin(0,context);
        setLastGoodOtCard(0,context);
        setLastGoodBio(0,context);
        setBadPinTries(0,context);
        setLastBadPin(0,context);

        setNotificationToken("",context);
        return true;
    }



    /**
     * Writes back through the public setters, so each value is committed before its field is
     * reassigned to the same value.
     */
    private boolean saveSettings(Context context) {

        setVersion(this.version,context);
        setAuthProtection(this.authProtection,context);
        setLastGoodPin(this.lastGoodPin,context);
        setLastBadPin(this.lastBadPin,context);
        setBadPinTries(this.badPinTries,context);
        setLastGoodBio(this.lastGoodBio,context);
        setLastGoodOtCard(this.lastGoodOtCard,context);
        setLastGoodMyID(this.lastGoodMyID,context);
        return true;

    }

    public int getAuthProtection() {
        return authProtection;
    }

    public long getLastGoodPin() {
        Log.d("ELRILIX", "getLastGoodPin =" +this.lastGoodPin);
        return lastGoodPin;
    }

    public long getLastBadPin() {
        return lastBadPin;
    }

    public int getBadPinTries() {
        return badPinTries;
    }

    public long getLastGoodBio() {
        return lastGoodBio;
    }

    public long getLastGoodOtCard() {
        return lastGoodOtCard;
    }

    public long getLastGoodMyID() {
        return lastGoodMyID;
    }

    public void setNotificationToken(String d,Context context) {
        savePrefEntry("notificationToken",d,context);
        this.notificationToken = d;
    }

    public String getNotificationToken(Context context) {
        String tToken = getPrefEntryString("notificationToken",context);

        // An empty stored value means no token was ever saved; a token fetched from Firebase here
        // is returned but not written to preferences.
        if (tToken == null || tToken.equals("") ) {
            Log.w("ELRILIX", "FireBase Token was never received, trying to get a new one");
            try {
                tToken = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the Firebase call turns into this fixed marker string rather
                // than propagating to the caller.
                tToken = "NOTINITIALIZED";
            }
        }

        Log.d("ELRILIX", "FireBase Token is received.");
        return tToken;
    }

}
