package com.elrilix.evidianauthenticator.utils;

import android.os.Build;

import java.io.File;

public class RootUtil {

	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

	/**
	 * True when the build is signed with test keys or an su binary (or superuser app) is present.
	 * Only file checks, no process is started, so it is fast enough for the UI thread.
	 */
	public static boolean isDeviceRooted() {
		try {
			String tags = Build.TAGS;
			if (tags != null && tags.contains("test-keys")) return true;
			for (String path : SU_PATHS) {
				if (new File(path).exists()) return true;
			}
		} catch (Exception e) {
			// a check that cannot run counts as not rooted
		}
		return false;
	}
}
