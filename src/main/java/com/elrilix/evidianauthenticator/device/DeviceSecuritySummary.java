/*
 * Checks the device and app against a set of security criteria and turns the result into pass/fail
 * flags, user-facing error messages, a combined status, a grace delay and a JSON report. The
 * constructor runs initDeviceSecuritySummary, which sets each flag from the device ID manager,
 * root and emulator detection, the native lock screen, the master PIN, certificate pinning and NFC
 * settings, then calls setDelai. getFinalStatus and toJsonString read those flags later. setDelai
 * reads the shared preferences again on each call, so a changed grace-period setting is picked up
 * without re-running the checks.
 */
package com.elrilix.evidianauthenticator.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.net.RESTClient;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;
import com.elrilix.evidianauthenticator.utils.RootUtil;
import com.elrilix.evidianauthenticator.utils.SecurityUtil;

/**
 * Each check has a public boolean and a message string. A message can be set even when its flag is
 * true, as with the medium-length key warning.
 */
public class DeviceSecuritySummary {
	public boolean security_deviceid_ok = false;
	public String security_deviceid_err_msg = "";

	public boolean security_devicekey_ok = false;
	public String security_devicekey_err_msg = "";

	public boolean security_devicescure_ok = false;
	public String security_devicesecure_err_msg = "";

	public boolean security_devicesecurity_ok = false;
	public String security_devicesecurity_err_msg = "";

	public boolean security_appsecurity_ok = false;
	public String security_appsecurity_err_msg = "";

	public boolean security_servicecert_ok = false;
	public String security_servicecert_err_msg = "";

	public boolean security_servercnx_ok = false;
	public String security_servercnx_err_msg = "";

	public boolean security_servercert_ok = false;
	public String security_servercert_err_msg = "";

	/**
	 * Left out of getFinalStatus. It only raises the grace delay in setDelai.
	 */
	public boolean security_appsecurity_nfc_ok = false;
	public String security_appsecurity_nfc_err_msg = "";

	/**
	 * This initial value is always replaced: initDeviceSecuritySummary sets it and then calls
	 * setDelai.
	 */
	public long currentComputedDelaiGrace = 2 * 60 * 1000L;
	public boolean useGracePeriod = false;

	/**
	 * Returns the delay from the last setDelai call, in milliseconds.
	 */
	public long getCurrentComputedDelaiGrace() {
		return currentComputedDelaiGrace;
	}

	public DeviceSecuritySummary(AuthenticatorContext context, Activity aActivity, ModelManager aModelManager) {
		initDeviceSecuritySummary(context, aActivity, aModelManager);
	}

	public void initDeviceSecuritySummary(AuthenticatorContext context, Activity aActivity, ModelManager aModelManager) {
		currentComputedDelaiGrace = 3 * 2 * 60 * 1000L;
		// The check fails on an empty or null ID string. guessDeviceID gives an empty string when
		// IMEI, serial and Android ID are all empty.
		if ((context.getDeviceIDManager().getDeviceID().mDeviceIDString != null
		        && !context.getDeviceIDManager().getDeviceID().mDeviceIDString.equals(""))) {
			security_deviceid_ok = true;
		} else {
			security_deviceid_ok = false;
			security_deviceid_err_msg = aActivity.getResources().getString(R.string.security_deviceid_err);
		}
		String deviceIDManagerKey = "";
		// getKey throws IllegalArgumentException for an unknown ID type. The exception is
		// swallowed, so the key stays "" and the check fails.
		try {
			deviceIDManagerKey = AuthenticatorContext.getInstance().getDeviceIDManager().getKey();
		} catch (Exception e) {
		}
		if (deviceIDManagerKey.equals("")) {
			security_devicekey_ok = false;
			security_devicekey_err_msg = aActivity.getResources().getString(R.string.security_local_key_err);
		} else if (deviceIDManagerKey.length() < 64 && deviceIDManagerKey.length() > 32) {
			security_devicekey_ok = true;
			security_devicekey_err_msg = aActivity.getResources().getString(R.string.security_local_key_warn_med);
		} else if (deviceIDManagerKey.length() <= 32) {
			security_devicekey_ok = false;
			security_devicekey_err_msg = aActivity.getResources().getString(R.string.security_local_key_err_low);
		} else
			security_devicekey_ok = true;

		// Rooting is checked first, so a rooted emulator reports the rooted message.
		if (RootUtil.isDeviceRooted()) {
			security_devicescure_ok = false;
			security_devicesecure_err_msg = aActivity.getResources().getString(R.string.security_secure_device_err_rooted);
		} else {
			// Check that the device is not an emulator
			if (SecurityUtil.isEmulator()) {
				security_devicescure_ok = false;
				security_devicesecure_err_msg = aActivity.getResources().getString(R.string.security_secure_device_err_emulated);
			} else {
				security_devicescure_ok = true;
			}
		}

		if (!SecurityUtil.isDeviceSecuredNatively(aActivity)) {
			security_devicesecurity_err_msg = aActivity.getResources().getString(R.string.security_is_device_protected_err);
			security_devicesecurity_ok = false;
		} else {
			security_devicesecurity_ok = true;
		}

		if (context.hasUserAMasterPin()) {
			security_appsecurity_ok = true;
		} else {
			security_appsecurity_ok = false;
			security_appsecurity_err_msg = aActivity.getResources().getString(R.string.security_is_app_protected_err);
		}

		// Passes only when the REST client reports a pinned certificate. No network call is made
		// here.
		security_servicecert_ok = false;
		RESTClient client = new RESTClient(aActivity.getBaseContext(), aModelManager, false);
		boolean isWSPinnedCertificate = client.isPinned();

		if (!isWSPinnedCertificate) {
			security_servicecert_ok = false;
			security_servicecert_err_msg = aActivity.getResources().getString(R.string.security_certificate_err);
		} else {
			security_servicecert_ok = true;
		}

		// Both server checks are always left false with their messages. Because getFinalStatus
		// ANDs them in, the final status is false until other code sets these public fields.
		security_servercnx_ok = false;
		security_servercnx_err_msg = aActivity.getResources().getString(R.string.security_connexion_err);

		security_servercert_ok = false;
		security_servercert_err_msg = aActivity.getResources().getString(R.string.security_server_certificate_err);

		// check NFC
		if (NFCUtil.hasNFC(aActivity.getBaseContext()) && NFCUtil.isNFCEnabled(aActivity.getBaseContext())) {
			SharedPreferences settings = aActivity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(),
			        Context.MODE_MULTI_PROCESS);

			// Only a device that has NFC, has it enabled and has NFC required in preferences
			// counts as NFC-secured.
			if (NFCUtil.isNFCRequired(settings)) {
				security_appsecurity_nfc_ok = true;
			}
		}

		setDelai(aActivity);
	}

	/**
	 * Recomputes the grace delay as a side effect, then ANDs every check except NFC.
	 */
	public boolean getFinalStatus(Activity aActivity) {
		boolean status = true;

		setDelai(aActivity);

		status = security_deviceid_ok && security_devicekey_ok && security_devicescure_ok && security_devicesecurity_ok
		        && security_appsecurity_ok && security_servicecert_ok && security_servercnx_ok && security_servercert_ok;

		return status;
	}

	/**
	 * Grace delays in milliseconds: 35 s, 2 min, 4 min and 6 min.
	 */
	static final long delaiGraceAccelero = 35000;
	static final long delaiGracePIN_WO_PIN = 2 * 60 * 1000L;
	static final long delaiGracePIN = 4 * 60 * 1000L;
	static final long delaiGracePIN_NFC = 6 * 60 * 1000L;

	/**
	 * Stores the chosen delay in currentComputedDelaiGrace and also returns it. It relies on
	 * security_devicescure_ok, security_devicesecurity_ok and security_appsecurity_nfc_ok having
	 * been set beforehand.
	 */
	private long setDelai(Activity aActivity) {
		SharedPreferences settings = aActivity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(),
		        Context.MODE_MULTI_PROCESS);
		// With the grace period turned off in preferences, the short 35 s delay applies whatever
		// the checks say.
		useGracePeriod = settings.getBoolean("prefUseGracePeriod", false);
		if (useGracePeriod == false) {
			currentComputedDelaiGrace = delaiGraceAccelero;
			return currentComputedDelaiGrace;
		} else {
			currentComputedDelaiGrace = delaiGracePIN;
		}

		if (!security_devicescure_ok) {// si root on perd tous les privilèges
			Log.d("ELRILIX", "DeviceSecuritySummary delaiGracePIN_Rooted");
			currentComputedDelaiGrace = delaiGraceAccelero;
			return currentComputedDelaiGrace;
		} else if (!security_devicesecurity_ok && !security_appsecurity_nfc_ok) {
			Log.d("ELRILIX", "DeviceSecuritySummary delaiGracePIN_WO_PIN");
			currentComputedDelaiGrace = delaiGracePIN_WO_PIN;
			return currentComputedDelaiGrace;
		} else if (security_devicesecurity_ok && !security_appsecurity_nfc_ok) {
			Log.d("ELRILIX", "DeviceSecuritySummary delaiGracePIN");
			currentComputedDelaiGrace = delaiGracePIN;
			return currentComputedDelaiGrace;
		} else if (security_appsecurity_nfc_ok) {
			Log.d("ELRILIX", "DeviceSecuritySummary delaiGracePIN_NFC");
			currentComputedDelaiGrace = delaiGracePIN_NFC;
			return currentComputedDelaiGrace;
		}
		return currentComputedDelaiGrace;
	}

	/**
	 * Builds the JSON by string concatenation. The booleans appear as bare true/false, and the
	 * stored auth date is placed between quotes as stored.
	 */
	public String toJsonString(Activity aActivity) {
		String jsonString = "{";

		jsonString += "\"security_deviceid\":" + security_deviceid_ok + ",";
		jsonString += "\"security_devicekey\":" + security_devicekey_ok + ",";
		jsonString += "\"security_devicesecure\":" + security_devicescure_ok + ",";
		jsonString += "\"security_devicesecurity\":" + security_devicesecurity_ok + ",";

		jsonString += "\"security_appsecurity\":" + security_appsecurity_ok + ",";

		jsonString += "\"security_servicecert\":" + security_servicecert_ok + ",";
		jsonString += "\"security_servercnx\":" + security_servercnx_ok + ",";
		jsonString += "\"security_servercert\":" + security_servercert_ok + ",";
		jsonString += "\"security_appsecurity_nfc\":" + security_appsecurity_nfc_ok + ",";

		jsonString += "\"useGracePeriod\":" + useGracePeriod + ",";

		SharedPreferences settings = aActivity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(),
		        Context.MODE_MULTI_PROCESS);

		// Each missing preference gives a default: an empty date and false for the three "used"
		// flags.
		String security_auth_date = settings.getString("security_auth_date", "");
		boolean security_pin_used = settings.getBoolean("security_pin_used", false);
		boolean security_fingerprint_used = settings.getBoolean("security_fingerprint_used", false);
		boolean security_nfc_used = settings.getBoolean("security_nfc_used", false);

		jsonString += "\"security_auth_date\":\"" + security_auth_date + "\",";
		jsonString += "\"security_pin_used\":" + security_pin_used + ",";
		jsonString += "\"security_fingerprint_used\":" + security_fingerprint_used + ",";
		jsonString += "\"security_nfc_used\":" + security_nfc_used + "";

		jsonString += "}";

		return jsonString;
	}

}
