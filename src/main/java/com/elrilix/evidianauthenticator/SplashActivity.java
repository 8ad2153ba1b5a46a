/*
 * Runs at launch without showing a layout and dispatches to the next screen. It reads the
 * notification extras, clears them from the launching intent and reconciles them with the stored
 * push messages through ModelManager. The latest stored message replaces the extras when its token
 * differs, and an MSGAUTH type falls back to a normal launch unless a pending authentication
 * message is still stored. The resulting type picks the next screen, which gets either the extras
 * or the intent's data URI, and this activity then finishes. It also requests the scan shortcut
 * once, remembered in shared preferences.
 */
package com.elrilix.evidianauthenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.PushMsg;

import java.util.ArrayList;

/**
 * Entry activity: dispatches to the push authentication screen, the authenticator
 * or the welcome screen depending on the notification extras and the intent data.
 */
public class SplashActivity extends AppCompatActivity {

	// extras
	String msg;
	String imgurl;
	String title;
	String token;
	/**
	 * -1 means no push type; it is also the default when the extra is absent.
	 */
	int type = -1;

	NotificationManager mNotificationManager;
	/**
	 * Opened lazily by each helper; checkIfIsLastNotification and deletePushMsgDelete close it and
	 * reset it to null, so the next helper opens a fresh one.
	 */
	ModelManager modelManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		msg = getIntent().getStringExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_MESSAGE");
		imgurl = getIntent().getStringExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_IMGURL");
		title = getIntent().getStringExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TITLE");
		token = getIntent().getStringExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN");
		type = getIntent().getIntExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE", -1);

		// reset extras to avoid overriding
		getIntent().removeExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_MESSAGE");
		getIntent().removeExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_IMGURL");
		getIntent().removeExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TITLE");
		getIntent().removeExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN");
		// The type extra is overwritten with -1 rather than removed; a later getIntExtra on this
		// intent then reads -1, the same as if it were absent.
		getIntent().putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE", -1);

		// feature scan shortcut
		installScanshortcut();

		Log.d("ELRILIX", "SplashActivity before check type=" + type);
		// Order matters: MSGDELETE messages are deleted first, so checkIfIsLastNotification cannot
		// return one of them.
		deletePushMsgDelete();
		checkIfIsLastNotification();

		// if in waiting state and has been re-launched from recent history
		if (type == PushMsg.MSGAUTH) {
			// The push screen needs a stored pending authentication message; without one, MSGAUTH
			// is treated as a normal launch.
			if (!checkIfStillExistMsg()) {
				Log.d("ELRILIX", "SplashActivity probably restarted from history without pending msg type switch to -1");
				type = -1;
			}
		}

		// Null extras become empty strings, so the values forwarded to PushAuthActivity are never
		// null.
		if (msg == null) msg = "";
		if (imgurl == null) imgurl = "";
		if (title == null) title = "";
		if (token == null) token = "";

		Log.d("ELRILIX", "SplashActivity after check type=" + type);

		// if it is a push
		Intent target;
		// Example: a plain launcher start with no data, no notification extras and no stored
		// message keeps type -1 and opens WelcomeActivity; an MSGDELETE type opens
		// AuthenticatorActivity with the type rewritten to MSGNOTIF.
		switch (type) {
			case PushMsg.MSGAUTH:
				target = new Intent(SplashActivity.this,
						PushAuthActivity.class);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_MESSAGE", msg);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_IMGURL", imgurl);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TITLE", title);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN", token);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE", type);
				break;
			case PushMsg.MSGNOTIF:
			// Both open the authenticator and are forwarded as MSGNOTIF.
			case PushMsg.MSGDELETE:
				target = new Intent(SplashActivity.this,
						AuthenticatorActivity.class);
				target.putExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE", PushMsg.MSGNOTIF);
				break;
			case -1:
			default: // here normal behaviour
				Uri data = getIntent().getData();

				if (data == null){
					target = new Intent(SplashActivity.this, WelcomeActivity.class);
				}else {
					Log.d("ELRILIX", "Data Received");
					target = new Intent(SplashActivity.this, AuthenticatorActivity.class);
					// A relaunch from recent history carries the original intent, so its data URI
					// is ignored to avoid processing an old link again.
					if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
						Log.d("ELRILIX", "Data Received but not used as started from recent history");
					} else {
						target.putExtra("AUTHENTICATOR.EXTRA_URL", data.toString());
						getIntent().removeExtra("AUTHENTICATOR.EXTRA_URL");
						// Clearing the data on the current intent keeps a later getIntent() from
						// seeing the same URL again.
						getIntent().setData(Uri.parse(""));
					}
				}

				break;
		}

		startActivity(target);

		// Finishing keeps this dispatcher out of the back stack.
		finish();
	}

	private boolean checkIfStillExistMsg() {
		if (modelManager==null) modelManager = new ModelManager(this);

		// Any stored authentication message counts as still pending.
		PushMsg pushMsg = modelManager.getLastAuthPushMsg(getResources());
		if (pushMsg != null){ //  still exist it was not cancelled and ended
			return true;
		}

		return false;
	}

	private void checkIfIsLastNotification() {
		if (modelManager==null) modelManager = new ModelManager(this);

		PushMsg pushMsg = modelManager.getLastPushMsg(getResources());
		if (pushMsg != null) {
			// When the latest stored message has a different token, all five fields and the type
			// are taken from it. Example: a plain launch has token "", so a stored message with
			// any non-empty token replaces the extras. With the same token, the extras stand.
			if (!pushMsg.token.equals(token)) {
				msg = pushMsg.msg;
				token = pushMsg.token;
				imgurl = pushMsg.imgurl;
				title = pushMsg.title;
				type = pushMsg.type;
			}
		}

		modelManager.close();
		modelManager = null;
	}


	private void deletePushMsgDelete() {
		if (modelManager==null) modelManager = new ModelManager(this);

		// Every MSGDELETE message is purged on each launch.
		ArrayList<PushMsg> pushMsgs = modelManager.getAllPushMsgByType(PushMsg.MSGDELETE, getResources());
		for (int i=0; i<pushMsgs.size(); i++) {
			modelManager.deletePushMsg(pushMsgs.get(i));
		}

		modelManager.close();
		modelManager = null;
	}

	private void installScanshortcut()
	{
		// The preference flag limits the broadcast to a single send until the preferences are
		// cleared.
		if(isScanShortcutInstalled()) {
			return;
		}

		// Sent as a broadcast with no reply read, so the flag below is set whether or not any
		// launcher added the shortcut.
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		// duplicate=false asks the launcher not to add a second identical shortcut.
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name_Scan));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
				R.mipmap.authenticator);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// The shortcut opens SplashScanActivity, which goes straight to the QR scanner.
		Intent intent = new Intent(getApplicationContext(), SplashScanActivity.class);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcutIntent);

		setScanShortcutInstalled(true);
	}


	private void setScanShortcutInstalled(boolean scanShortcutInstalled) {
		// Uses the preference file named after AuthenticatorActivity, the same file that holds
		// WelcomeActivity's firstTime flag.
		SharedPreferences preferences = getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("scanShortcutInstalled", scanShortcutInstalled);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	private boolean isScanShortcutInstalled() {
		SharedPreferences preferences = getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
		return preferences.getBoolean("scanShortcutInstalled", false);
	}


}
