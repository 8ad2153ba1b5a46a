package com.elrilix.evidianauthenticator.utils;

import android.graphics.Color;

/**
 * Small string, time and colour helpers shared by the models, the OTP code and the activities.
 */
public class MainUtil {

	/**
	 * Makes a value safe to place between the quotes (double or single) of a hand-built JSON
	 * string and to store in the database. Quotes, backslash, control characters and an '&amp;'
	 * that starts "&amp;#" become "&amp;#N;" (N decimal); any other '&amp;' stays, as a URI needs
	 * it. The output holds no backslash escape and org.json decoding leaves it unchanged:
	 * UnEscapeJson gives the original text back after the database or after an export/import.
	 * A null value gives "".
	 */
	public static String JsonEscape(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c == '&' && s.startsWith("#", i + 1)) || c == '"' || c == '\'' || c == '\\' || c < 0x20) {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of JsonEscape: only "&amp;#N;" sequences are decoded, so values stored unescaped
	 * (Base64, Base32, URLs, DOMAIN-backslash-user) come back unchanged. A null value gives "".
	 */
	public static String UnEscapeJson(String s) {
		if (s == null) return "";
		if (s.indexOf("&#") < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '&' && i + 1 < s.length() && s.charAt(i + 1) == '#') {
				int j = i + 2;
				while (j < s.length() && j < i + 8 && Character.isDigit(s.charAt(j))) j++;
				if (j > i + 2 && j < s.length() && s.charAt(j) == ';') {
					int code = Integer.parseInt(s.substring(i + 2, j));
					if (code <= Character.MAX_VALUE) {
						sb.append((char) code);
						i = j + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Display name for the user identifier read from a QR enrolment. The identifier is shown as it
	 * is; null gives "".
	 */
	public static String qrAccountNametoName(String qrAccountName) {
		if (qrAccountName == null) return "";
		return qrAccountName;
	}

	/**
	 * Epoch milliseconds to whole seconds, rounded down.
	 */
	public static long millisToSeconds(long millis) {
		return millis / 1000;
	}

	public static long secondsToMillis(long seconds) {
		return seconds * 1000;
	}

	/**
	 * Groups the digits of a code with spaces: "123456" gives "123 456", "123456789" gives
	 * "123 456 789", other lengths are cut in two halves. Only spaces are inserted, since the copy
	 * button strips them. Text that is not only digits, such as the empty-code placeholder, is
	 * returned unchanged.
	 */
	public static String formatOTPPin(String pin) {
		if (pin == null || pin.length() < 4) return pin;
		for (int i = 0; i < pin.length(); i++) {
			if (!Character.isDigit(pin.charAt(i))) return pin;
		}
		if (pin.length() % 3 != 0) {
			int half = pin.length() / 2;
			return pin.substring(0, half) + " " + pin.substring(half);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pin.length(); i += 3) {
			if (i > 0) sb.append(' ');
			sb.append(pin, i, i + 3);
		}
		return sb.toString();
	}

	/**
	 * Scales the red, green and blue channels of an ARGB colour by factor (0.9 gives a slightly
	 * darker shade), each clamped to 0..255. Alpha is kept.
	 */
	public static int getFactorColor(int color, float factor) {
		int r = Math.min(255, Math.max(0, Math.round(Color.red(color) * factor)));
		int g = Math.min(255, Math.max(0, Math.round(Color.green(color) * factor)));
		int b = Math.min(255, Math.max(0, Math.round(Color.blue(color) * factor)));
		return Color.argb(Color.alpha(color), r, g, b);
	}
}
