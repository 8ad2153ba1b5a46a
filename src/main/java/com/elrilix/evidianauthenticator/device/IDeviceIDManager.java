package com.elrilix.evidianauthenticator.device;

/**
 * 
 * Classe de gestion de l'identifiant du terminal mobile Android
 * 
 */
public abstract class IDeviceIDManager {

	/**
	 * Niveau de sécurité des clés
	 * 
	 */
	public final static int NOKEYSTRENGH = -1;
	public final static int LOWKEYSTRENGH = 0;
	public final static int MEDIUMKEYSTRENGH = 1;
	public final static int HIGHKEYSTRENGH = 2;

	/**
	 * Identifiant du terminal
	 */
	protected DeviceID mDeviceID = null;

	public static class DeviceID {

		public final static int DEVICEID_TYPE_UNKNOWN = 0;
		public final static int DEVICEID_TYPE_NONE = 1;
		public final static int DEVICEID_TYPE_IMEI = 2;
		public final static int DEVICEID_TYPE_SERIAL = 3;
		public final static int DEVICEID_TYPE_OS_ID = 4;

		public int mDeviceIDType = DEVICEID_TYPE_NONE; // default is none
		public String mDeviceIDString = "";
	}

	protected static final String KEY_PREFIX = "com.elrilix.evidianauthenticator";
	/**
	 * Algorithme de chiffrement à respecter
	 */
	protected static final String KEY_SUFFIX = "DES/CBC/PKCS5Padding";

	protected String mOSSerial = "";
	protected String mOSID = "";
	protected static String mIMEI = "";

	protected int deviceIDStrenght = -1;

	/**
	 * Retourne l'identifiant de device
	 */
	public DeviceID getDeviceID() {
		return mDeviceID;
	}

	/**
	 * Retourne l'IMEI
	 */
	public static String getIMEI() {
		return mIMEI;
	}

	/**
	 * Retourne la clé dérivée de l'identifiant du terminal
	 */
	public String getKey() throws IllegalArgumentException {
		return getKey(mDeviceID.mDeviceIDType);
	}

	public String getKey(int idType) throws IllegalArgumentException {
		String id = "";
		switch (idType) {
			case DeviceID.DEVICEID_TYPE_IMEI:
				id = mIMEI;
				break;
			case DeviceID.DEVICEID_TYPE_SERIAL:
				id = mOSSerial;
				break;
			case DeviceID.DEVICEID_TYPE_OS_ID:
				id = mOSID;
				break;
			case DeviceID.DEVICEID_TYPE_NONE:
				id = "";
				break;
			default:
				throw new IllegalArgumentException();
		}

		String key = KEY_PREFIX;
		if (id.length() == 0 && idType != DeviceID.DEVICEID_TYPE_NONE) {
			// Fall back to the guessed device ID
			id = guessDeviceID().mDeviceIDString;
		}
		key += id;

		return key + KEY_SUFFIX;
	}

	/**
	 * Retourne l'identifiant de device, déduit de l'IMEI, du numéro de série ou de l'identifiant Android.
	 */
	protected DeviceID guessDeviceID() throws IllegalArgumentException {
		DeviceID deviceId = new DeviceID();
		if (mIMEI.length() > 0) {
			deviceId.mDeviceIDString = mIMEI;
			deviceId.mDeviceIDType = DeviceID.DEVICEID_TYPE_IMEI;
		} else if (mOSSerial.length() > 0) {
			deviceId.mDeviceIDString = mOSSerial;
			deviceId.mDeviceIDType = DeviceID.DEVICEID_TYPE_SERIAL;
		} else if (mOSID.length() > 0) {
			deviceId.mDeviceIDString = mOSID;
			deviceId.mDeviceIDType = DeviceID.DEVICEID_TYPE_OS_ID;
		} else {
			deviceId.mDeviceIDType = DeviceID.DEVICEID_TYPE_NONE;
		}

		return deviceId;
	}
}
