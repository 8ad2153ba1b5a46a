/*
 * Static helpers that decide whether a protected action needs the user to authenticate again.
 * Bad-PIN lockout is derived from a saved timestamp and a saved try counter, which indexes the
 * delay table in Constants.waitingTime. Grace checks compare the time since the last successful
 * PIN, biometric, OT card or MyID authentication with a fixed or computed window. The
 * "Since...Creation" checks combine these on the AuthenticatorContext singleton. All saved
 * timestamps are compared against System.currentTimeMillis(), so they must be epoch milliseconds.
 */
package com.elrilix.evidianauthenticator.utils;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.IProtectedActionRetry;
import com.elrilix.evidianauthenticator.IProtectionCheckerNotification;
import com.elrilix.evidianauthenticator.ProtectionChecker;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;

public class ProtectionUtil {

	/**
	 * The result is always delivered on a newly started background thread, as a not-implemented
	 * error passed together with the retry action, so any UI work in the notification must be
	 * moved back to the main thread.
	 */
	public static void askMyIDAuth_Simple(AuthenticatorContext context, AppCompatActivity activity, IProtectionCheckerNotification _protectNotif, boolean forceAutosuggestFingerPrint, IProtectedActionRetry _protectedActionToRetry) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				_protectNotif.protectionResultNotification(new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED), _protectedActionToRetry);
			}
		}).start();
	}

	public static void askMyIDCard_Simple(AuthenticatorContext context, Activity activity, IProtectionCheckerNotification _protectNotif, boolean forceAutosuggestFingerPrint, IProtectedActionRetry _protectedActionToRetry, boolean forceConfirmCredential) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				_protectNotif.protectionResultNotification(new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED), _protectedActionToRetry);
			}
		}).start();
	}

	/**
	 * Returns PIN_OK when the length is 4 to 12 inclusive, PIN_TOO_SHORT when shorter than 4, and
	 * PIN_TOO_LONG when longer than 12. A null argument throws.
	 */
	public static int isValidPinUtil(String pin) {

		int isValid = ProtectionChecker.PIN_OK;
		if (pin.length() < 4)
			isValid = ProtectionChecker.PIN_TOO_SHORT;
			else {
		    	if (pin.length() > 12)
		    	isValid = ProtectionChecker.PIN_TOO_LONG;
				else {
					isValid = ProtectionChecker.PIN_OK;
				}
			}

		return isValid;
	}

	/**
	 * Returns the milliseconds left before another PIN attempt is allowed; the value goes to zero
	 * or below once the lockout is over, which matches isDelaiBadPinElapsed returning true.
	 */
	public static long getBadPinWaitingTime(AuthenticatorContext _context) {
		long lastBadPin = _context.getSettingsSaved().getLastBadPin();
		long now = System.currentTimeMillis();
		int badPinTries = _context.getSettingsSaved().getBadPinTries();
		// Counts past the end reuse the last table entry, so every try beyond the table waits as
		// long as the final entry.
		if (badPinTries > Constants.waitingTime.length -1) badPinTries = Constants.waitingTime.length -1; // clamp to the last waiting time entry
		// The delay minus the elapsed time: if the entry is 30000 and the last bad PIN was 10000
		// ms ago, the result is 30000 - 10000 = 20000; after 45000 ms it is -15000.
		long remaining = -((now - lastBadPin) - Constants.waitingTime[badPinTries]);
		return remaining;
	}

	/**
	 * Uses the same clamped table lookup as getBadPinWaitingTime, and returns true exactly when
	 * that method would return zero or less.
	 */
	public static boolean isDelaiBadPinElapsed(AuthenticatorContext _context) {

		long lastBadPin = _context.getSettingsSaved().getLastBadPin();
		long now = System.currentTimeMillis();

		int badPinTries = _context.getSettingsSaved().getBadPinTries();
		if (badPinTries > Constants.waitingTime.length -1) badPinTries = Constants.waitingTime.length -1; // clamp to the last waiting time entry
		if (now - lastBadPin  >= Constants.waitingTime[badPinTries]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the time since the last good PIN is at least the grace window. The window
	 * is taken from the passed summary first, then from the context's synced summary, and
	 * otherwise defaults to 35000 ms.
	 */
	public static boolean isDelaiGraceElapsed_Pin(AuthenticatorContext _context, int deltaMsec, DeviceSecuritySummary deviceSecuritySummary) {

		long lastGoodPin = _context.getSettingsSaved().getLastGoodPin();
		// The delta is multiplied by 1000 before being added, so passing 2 moves "now" 2000 ms
		// forward and makes the grace window expire that much sooner.
		long now = System.currentTimeMillis() + (deltaMsec * 1000);

		long delaiGracePIN = 35000L;

		if (deviceSecuritySummary != null) { // local fresh call
			delaiGracePIN = deviceSecuritySummary.getCurrentComputedDelaiGrace();
		} else if (_context.getDeviceSecuritySummary() != null) { // use synched security
			delaiGracePIN = _context.getDeviceSecuritySummary().getCurrentComputedDelaiGrace();
		} else { // no security summary available yet, keep the default grace delay
			Log.d("ELRILIX", "isDelaiGraceElapsed_Pin taking default delaiGracePIN_Rooted as deviceSecuritySummary is not available");
		}

		if (now - lastGoodPin  >= delaiGracePIN) {
			Log.d("ELRILIX", "isDelaiGraceElapsed_Pin >delai");
			return true;
		} else {
			Log.d("ELRILIX", "isDelaiGraceElapsed_Pin <delai");
			return false;
		}
	}

	public static boolean isDelaiGraceElapsed_Bio(AuthenticatorContext _context) {

		long lastGoodBio = _context.getSettingsSaved().getLastGoodBio();;
		long now = System.currentTimeMillis();

		if (now - lastGoodBio  >= 15000L) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDelaiGraceElapsed_OtCard(AuthenticatorContext _context) {

		long lastGoodOtCard = _context.getSettingsSaved().getLastGoodOtCard();

		long now = System.currentTimeMillis();

		// 300000 ms is five minutes, much longer than the 15000 ms windows used for biometric and
		// MyID authentication.
		if (now - lastGoodOtCard  >= 300000L) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDelaiGraceElapsed_MyIDAuth(AuthenticatorContext _context) {

		long lastGoodMyID = _context.getSettingsSaved().getLastGoodMyID();
		long now = System.currentTimeMillis();

		if (now - lastGoodMyID  >= 15000L) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDelaiGraceElpasedSinceMyIDCardCreation() {
		// A user without a MyID card counts as elapsed, so the result is false only while a card
		// exists and its last MyID authentication was less than 15000 ms ago.
		if (!AuthenticatorContext.getInstance().hasUserAMyIDCard() || isDelaiGraceElapsed_MyIDAuth(AuthenticatorContext.getInstance())) {
			return true;
		}
		return false;
	}

	public static boolean isDelaiGraceElpasedSincePinCreation() {
		// Each factor that is set up (master PIN, enrolled fingerprint, enrolled MyID) must be
		// past its own grace window; a factor that is not set up counts as elapsed, so a single
		// recent success makes the whole result false. The PIN check passes no delta and no
		// summary, so it uses the context's summary or the 35000 ms default.
		if ((!AuthenticatorContext.getInstance().hasUserAMasterPin() || isDelaiGraceElapsed_Pin(AuthenticatorContext.getInstance(), 0, null))
			&& (!AuthenticatorContext.getInstance().getProtectionChecker().isFingerprintEnrolled() || isDelaiGraceElapsed_Bio(AuthenticatorContext.getInstance()))
			&& (!AuthenticatorContext.getInstance().getProtectionChecker().isMyIDEnrolled() || isDelaiGraceElapsed_MyIDAuth(AuthenticatorContext.getInstance()))) {
			return true;
		}
		return false;
	}

	public static boolean isDelaiGraceElpasedSinceOtCardCreation() {
		if (!AuthenticatorContext.getInstance().hasUserAnOtCard() || isDelaiGraceElapsed_OtCard(AuthenticatorContext.getInstance())) {
			return true;
		}
		return false;
	}
}
