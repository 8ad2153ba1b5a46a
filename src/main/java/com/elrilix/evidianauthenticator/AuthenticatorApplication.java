/*
 * Keeps a static reference to the application, installs MultiDex in attachBaseContext before
 * onCreate, and on start tries to make its data directory owner-only while ignoring any failure.
 * As a BootListener it initializes Firebase and requests a messaging token when Google Play
 * services are available, logging only the token's length.
 */
package com.elrilix.evidianauthenticator;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.elrilix.evidianauthenticator.services.BootListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.reflect.Method;

public class AuthenticatorApplication extends Application implements BootListener
{

    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    private static AuthenticatorApplication instance = null;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        Log.d("ELRILIX","Elrilix Authenticator Application starting services");
        try
        {
            // Any failure, including the IOExceptions thrown below, is swallowed so startup
            // continues.
            restrictAccessToMyApp(this.getApplicationContext().getApplicationInfo().dataDir);
        }
        catch(Throwable e)
        {
        }

        Log.d("ELRILIX","Elrilix Authenticator Application end oncreate");
    }

    @Override
    public void onBootCompleted(Context context,Intent intent)
    {
        if( checkPlayServices() )
        {
            FirebaseApp.initializeApp(this);
            try
            {
                // Any exception here, including one from calling length() on a null token, only
                // logs a warning.
                String fcmtoken = FirebaseInstanceId.getInstance().getToken();
                Log.d("ELRILIX","FCM token length= "+fcmtoken.length());
            }
            catch(Exception e)
            {
                Log.w("ELRILIX","GooglePlayServices not initialized at bootcompleted");
            }
        }

        Log.d("ELRILIX","Elrilix Authenticator Application Boot Completed");
    }



    public static AuthenticatorApplication getInstance()
    {
        return instance;
    }


    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Reads the static instance, so onCreate must have run first. Any result other than
        // SUCCESS counts as unavailable.
        int result = googleAPI.isGooglePlayServicesAvailable(getInstance().getBaseContext());
        if (result != ConnectionResult.SUCCESS)
        {
            return false;
        }
        return true;
    }


    // Restricts the data directory to owner-only access (0700) through the hidden FileUtils API
    private void restrictAccessToMyApp(String dir) throws IOException
    {
        int retval = 0;
        try
        {
            // setPermissions(path, mode, uid, gid) on the hidden android.os.FileUtils is reached
            // by reflection. 0700 is octal, meaning read, write and execute for the owner only.
            Class<?> fileutils = Class.forName("android.os.FileUtils");
            Method setPermissions = fileutils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
            retval = (Integer) setPermissions.invoke(null, dir, 0700, -1, -1);
        }
        catch (Exception ex)
        {
            // Any reflection failure, and any nonzero return below, becomes an IOException.
            throw(new IOException("restrictAccessToOwnerOnly: No permission set: " + ex));
        }

        if (retval != 0)
        {
            throw(new IOException("restrictAccessToOwnerOnly: SetPermissions failed with error =" + retval));
        }
    }
}
