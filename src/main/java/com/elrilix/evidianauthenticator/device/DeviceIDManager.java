package com.elrilix.evidianauthenticator.device;

import java.lang.reflect.Field;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonTools;

/**
 * 
 * Classe de gestion de l'identifiant du terminal mobile Android
 * 
 */
public class DeviceIDManager extends IDeviceIDManager {
	/**
	 * Crée une instance de<code>DeviceIDManager</code>.
	 * Lors de la création de l'objet il s'assure que l'identifiant terminal est correctement initialisé.
	 */
	public DeviceIDManager(Context context) {

		// Build.SERIAL is read by reflection
		try{  
			Field serial = Build.class.getDeclaredField("SERIAL"); 
			mOSSerial = (String) serial.get(null);
			if (mOSSerial == null) {
				mOSSerial = "";
			}
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// NOTE: IMEI requires READ_PHONE_STATE in manifest
		TelephonyManager tm = (TelephonyManager)context.getSystemService
				(Context.TELEPHONY_SERVICE); 
		try{  
			if (tm != null) {
				mIMEI = tm.getDeviceId();        
				if (mIMEI == null) {
					mIMEI = "";
				}
			}
		} catch (SecurityException se) {
			CommonTools.Log(Log.WARN, "guessDeviceID SecurityException");
		}

		mOSID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mOSID == null) {
			mOSID = "";
		}

		mDeviceID = guessDeviceID();
	}

}
