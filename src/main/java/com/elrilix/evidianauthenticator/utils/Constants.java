package com.elrilix.evidianauthenticator.utils;

public class Constants {

	/**
	 * Blob versions accepted by SecurityUtil.isCompatibleBlobVersion, for the QR entries and the
	 * stored key records (StoredKey writes version 1). The authenticator version is above the
	 * enrolment versions 0 to 3, which Operation_Enroll accepts as they are.
	 */
	public static final int SUPPORTED_VERSION_0 = 0;
	public static final int SUPPORTED_VERSION_1 = 1;
	public static final int SUPPORTED_VERSION_AUTHENTICATOR_0 = 4;

	/**
	 * Wait in ms before the next PIN check, indexed by the number of bad PINs in a row. The first
	 * tries are free; past the end, ProtectionUtil reuses the last entry. Entry 0 must stay 0, since
	 * a good PIN resets the count but keeps the time of the last bad one.
	 */
	public static final long[] waitingTime = {0, 0, 0, 30000, 60000, 300000, 900000};
}
