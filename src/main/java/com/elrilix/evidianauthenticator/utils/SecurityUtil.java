/*
 * Device checks: a heuristic emulator test based on Build fields, a check for whether a screen
 * lock is set that tries three methods in turn, and a whitelist of supported blob format versions.
 */
package com.elrilix.evidianauthenticator.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SecurityUtil {
	

	
	/**
	 * Any single match counts; these are string heuristics on build properties, so a device whose
	 * properties happen to match is reported as an emulator.
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
		        || Build.FINGERPRINT.startsWith("unknown")
		        || Build.MODEL.contains("google_sdk")
		        || Build.MODEL.contains("Emulator")
		        || Build.MODEL.contains("Android SDK built for x86")
		        || Build.MANUFACTURER.contains("Genymotion")
		        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
		        || "google_sdk".equals(Build.PRODUCT);
		        }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	public static boolean isDeviceSecuredNatively(Activity activity) {
		// Any failure here, such as a missing class or method or a refused constructor, is only
		// logged and control falls through. A quality below PASSWORD_QUALITY_NUMERIC also falls
		// through to the later checks instead of returning false.
		try {
	        // First try with the internal LockPatternUtils through reflection
	        Class cls = Class.forName("com.android.internal.widget.LockPatternUtils");

	        Constructor ctor = cls.getConstructor(Context.class);
	        Object utils = ctor.newInstance(activity);

	        Method meth = cls.getMethod("getActivePasswordQuality");
	        int id = (Integer) meth.invoke(utils);
	        
	        if (id >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
	        	return true;

	    } catch (Exception ex) {
	        Log.e("ELRILIX", "isDeviceSecured ex=" + ex);
	    }
	    
		 ContentResolver cr = activity.getBaseContext().getContentResolver();
		 // Before API 23 the lock-pattern secure setting is read; a value of 1 returns true, and a
		 // missing setting throws and is logged before falling through.
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    try {
		    	if (android.provider.Settings.Secure.getInt(cr, android.provider.Settings.Secure.LOCK_PATTERN_ENABLED) == 1)
		    		return true;
		    	} catch (Exception e) {
		    		Log.e("ELRILIX", e.getMessage());
		    		}
		    }
		 
		 KeyguardManager km = (KeyguardManager) activity.getBaseContext().getSystemService(Activity.KEYGUARD_SERVICE);
		 // The short-circuit && keeps isKeyguardSecure, added in API 16, from being called on
		 // older releases, which get false here.
		 return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && km.isKeyguardSecure());
		 }
	
	/**
	 * Only the three listed constants are accepted; any other value, including a newer version,
	 * returns false.
	 */
	public static boolean isCompatibleBlobVersion(int version) {
		if (version == Constants.SUPPORTED_VERSION_0 
			|| version == Constants.SUPPORTED_VERSION_1
			|| version == Constants.SUPPORTED_VERSION_AUTHENTICATOR_0)
			return true;
		return false;
	}




}
