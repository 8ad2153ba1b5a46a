/*
 * Holds one user's stored key and converts it to and from a three-layer byte format. The outer
 * record, built by getDataToBeStored and parsed by the two package-private constructors, carries
 * version, enrollment time, key ID, usage, protection type, device ID type and an encrypted
 * payload. That payload is the protected layer (version, time, user ID, key blob) handled by
 * convertIntoBlobProtected and initFromBlobProtected. Inside it, the key blob (version, key type,
 * raw key bytes) is handled by convertIntoBlobKey and initFromBlobKey. Reading chooses a
 * decryption key from the protection type or device ID type, and rejects the record unless the
 * inner user ID matches the caller's.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.ProtectionChecker;
import com.elrilix.evidianauthenticator.crypto.Blob;
import com.elrilix.evidianauthenticator.crypto.BlobException;
import com.elrilix.evidianauthenticator.crypto.CommonSymetricKey;
import com.elrilix.evidianauthenticator.crypto.CommonTools;
import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.crypto.ICommonSymetricKey;
import com.elrilix.evidianauthenticator.device.DeviceIDManager;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.NoDataException;
import com.elrilix.evidianauthenticator.exception.PasswordCanceledException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.utils.SecurityUtil;

import java.util.Date;

public class StoredKey {

	public String mUserID;
	public String mStorageLabel = "";
	public Date mEnrollmentDate;
	/**
	 * Holds the usage byte read from storage or passed in; only KEY_USAGE_PERSONAL lets
	 * getDataToBeStored encrypt with a card key.
	 */
	public int mKeyUsage;
	/**
	 * Type byte read by initFromBlobKey and written back by convertIntoBlobKey; stays 0 when a
	 * record is read with doDecrypt false.
	 */
	public int mKeyType;
	/**
	 * Either 0 for storage-key encryption or ProtectionChecker.PROTECTION_OTCARD /
	 * PROTECTION_MYIDCARD; getDataToBeStored sets it to the key it used, and the constructors read
	 * it back to choose the decryption key.
	 */
	public int mKeyProtectionType;
	public String mKeyID = "";
	/**
	 * Raw key bytes that follow the version and type bytes of the key blob; null until
	 * initFromBlobKey runs, and convertIntoBlobKey needs it set.
	 */
	private byte[] mBlobKeyData;
    private final boolean mEncryptedStorage=true;

	public final static int KEY_USAGE_UNKNOWN		= 0;
	public final static int KEY_USAGE_PERSONAL		= 1;
	public final static int KEY_USAGE_ADMIN			= 2;

	/**
	 * Parses the outer record kept Base64-encoded in account.key; with doDecrypt false only the
	 * outer fields are filled, and key type and key data stay unset.
	 */
	StoredKey(String userID, Account account, CryptoManager cryptoManager, DeviceIDManager deviceIDManager, boolean doDecrypt, Context ctx)
			throws BlobException, InternalErrorException, DeviceUncompatibilityException, CryptoException, NoDataException, GenericErrorException
	{
		mEnrollmentDate = null;
		mUserID = null;
		mKeyUsage = KEY_USAGE_UNKNOWN;
		mKeyType = 0;
		mKeyProtectionType = 0;
		mBlobKeyData = null;

        // A null or empty stored value is reported as NoDataException before any parsing.
        if (null == account.key || account.key.equals("")) {
            Log.d("ELRILIX", "StoredKey by account : key empty");
            throw new NoDataException();
        }

        mStorageLabel = account.mStorageLabel;
        mUserID = userID;
		int version;
		byte[] protectedBlob;
		ICommonSymetricKey key = null;

		// Reads must follow the exact order in which getDataToBeStored writes the fields; the
		// version byte is logged but not checked.
		Blob cryptedBlob = new Blob(Base64.decode(account.key, Base64.NO_WRAP));
		version = cryptedBlob.readByte();

        CommonTools.Log(Log.VERBOSE, "StoredKey version="+version);

        long enrollmentTime = cryptedBlob.readLong();
        mEnrollmentDate = new Date(enrollmentTime);
        mKeyID = cryptedBlob.readString();
        CommonTools.Log(Log.VERBOSE,"StoredKey - keyid: "+mKeyID);

        mKeyUsage = cryptedBlob.readByte();
        CommonTools.Log(Log.VERBOSE,"StoredKey - keyusage: "+mKeyUsage);

        mKeyProtectionType = cryptedBlob.readByte();
		int deviceIDType = cryptedBlob.readByte();
        CommonTools.Log(Log.VERBOSE,"StoredKey - deviceIDType: "+deviceIDType);
		// The remaining payload is the encrypted protected layer that getDataToBeStored writes
		// with writeBlob.
		protectedBlob = cryptedBlob.readBytes();
        CommonTools.Log(Log.VERBOSE,"StoredKey - protected blob len: "+protectedBlob.length);

        // Decryption key choice: PROTECTION_OTCARD uses the OT card key and PROTECTION_MYIDCARD the
        // MyID card key; a missing card key fails at once. Otherwise the current storage key is
        // used when the device ID type matches, else a key for the recorded type.
        if (doDecrypt)
        {
            if (mKeyProtectionType == ProtectionChecker.PROTECTION_OTCARD)
            {
                // Use OT card to decrypt
                CommonTools.Log(Log.VERBOSE,"data encrypted by OT card");
                key = AuthenticatorContext.getInstance().getProtectionChecker().getOtCardKey();
                if (null == key)
                {
                    CommonTools.Log(Log.VERBOSE,"OT card key not initialized !");
                    throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
                }
            }
            else if (mKeyProtectionType == ProtectionChecker.PROTECTION_MYIDCARD)
            {
                // Use MyID card to decrypt
                CommonTools.Log(Log.VERBOSE,"data encrypted by MyID card");
                key = AuthenticatorContext.getInstance().getProtectionChecker().getMyIDCardKey();
                if (null == key)
                {
                    CommonTools.Log(Log.VERBOSE,"MyID card key not initialized !");
                    throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
                }
            }
            else if (deviceIDType == deviceIDManager.getDeviceID().mDeviceIDType)
            {
                key = cryptoManager.mStorageKey;
            }
            else
            {
                CommonTools.Log(Log.VERBOSE,"data was not encrypted with the current key!");
                // getKey returns the key string for the recorded device ID type, which is wrapped
                // in CommonSymetricKey for decryption.
                String strKey = deviceIDManager.getKey(deviceIDType);
                key = new CommonSymetricKey(strKey);
            }
        }
        Date decryptDate = new Date();
        StringBuffer decryptUserID = new StringBuffer();

        // A CryptoException from decryption falls back to parsing the bytes as an unencrypted
        // protected layer, so records already stored in that form stay readable. A BlobException
        // after a successful decrypt is not caught here.
        if (doDecrypt) {
            boolean storedReprensationAvailable = true;
            try {
                // Every doDecrypt branch above either assigns key or throws before reaching here.
                byte[] decryptedBlob = key.decrypt(protectedBlob);
                initFromBlobProtected(new Blob(decryptedBlob), decryptDate, decryptUserID);
                // Cleared only after both decryption and parsing succeed, so the fallback below
                // runs only after a CryptoException.
                storedReprensationAvailable=false;
            } catch (CryptoException e) {
                storedReprensationAvailable=true;
            }

            // decryption failed: the data may be stored unencrypted
            if (storedReprensationAvailable) {
                try {
                    initFromBlobProtected(new Blob(protectedBlob), decryptDate, decryptUserID);
                } catch (BlobException e) {
                    // When both the decrypted and the plaintext readings fail, the error is
                    // reported as a crypto error, not a format error.
                    throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
                }
            }
        } else {
            // Without decryption, the inner user ID is set to the caller's, so the check below
            // passes by construction.
            decryptUserID.delete(0,decryptUserID.length());
            decryptUserID.append(mUserID);
        }

        // Case-sensitive comparison of the user ID inside the protected layer with the one
        // supplied; for example, "alice" stored against a caller's "Alice" fails here with
        // BlobException.
        if (!decryptUserID.toString().equals(mUserID)) {
            CommonTools.Log(Log.VERBOSE,"StoredKey - Bad userid stored ! - " + decryptUserID + " - " + mUserID);
            throw new BlobException();
        }
	}

	/**
	 * Builds a key from a bare key blob (version, type, data) rather than from a stored record,
	 * and leaves the protection type at 0. The storage label is prefix plus key ID, so prefix "p"
	 * and key ID "42" give "p42".
	 */
	public StoredKey(String keyID, String userID, int keyUsage, Blob blobKeyData, Date lastCloudUpdate, String prefix) throws BlobException, UnsupportedVersionException
	{
		mStorageLabel = prefix + keyID;
		mEnrollmentDate = null;
		mUserID = null;
		mKeyUsage = KEY_USAGE_UNKNOWN;
		mKeyType = 0;
		mKeyProtectionType = 0;
		mKeyID = "";
		mBlobKeyData = null;
		mKeyID = keyID;
		mUserID = userID;
		mKeyUsage = keyUsage;
		// Throws UnsupportedVersionException, before the enrollment date is set, if SecurityUtil
		// does not accept the blob's version byte.
		initFromBlobKey(blobKeyData);
		mEnrollmentDate = lastCloudUpdate;
	}

	/**
	 * Uses the same parsing, key choice, fallback and user check as the Account-based constructor,
	 * but receives the outer record as raw bytes with no Base64 step; a null blob gives
	 * NoDataException.
	 */
	StoredKey(String userID, String storageLabel, CryptoManager cryptoManager, DeviceIDManager deviceIDManager, byte[] blob, boolean doDecrypt, Context ctx)
			throws BlobException, InternalErrorException, CryptoException, DeviceUncompatibilityException, NoDataException, GenericErrorException
	{
		mStorageLabel = "";
		mEnrollmentDate = null;
		mUserID = null;
		mKeyUsage = KEY_USAGE_UNKNOWN;
		mKeyType = 0;
		mKeyProtectionType = 0;
		mKeyID = "";
		mBlobKeyData = null;

        if (null==blob)
            throw new NoDataException();

        mStorageLabel = storageLabel;
        mUserID = userID;
		int version;
		byte[] protectedBlob;
		ICommonSymetricKey key = null;

		Blob cryptedBlob = new Blob(blob);
		version = cryptedBlob.readByte();

        CommonTools.Log(Log.VERBOSE, "StoredKey version="+version);

        long enrollmentTime = cryptedBlob.readLong();
        mEnrollmentDate = new Date(enrollmentTime);
        mKeyID = cryptedBlob.readString();
        CommonTools.Log(Log.VERBOSE,"StoredKey - keyid: "+mKeyID);

        mKeyUsage = cryptedBlob.readByte();
        CommonTools.Log(Log.VERBOSE,"StoredKey - keyusage: "+mKeyUsage);

        mKeyProtectionType = cryptedBlob.readByte();
		int deviceIDType = cryptedBlob.readByte();
        CommonTools.Log(Log.VERBOSE,"StoredKey - deviceIDType: "+deviceIDType);
		protectedBlob = cryptedBlob.readBytes();
        CommonTools.Log(Log.VERBOSE,"StoredKey - protected blob len: "+protectedBlob.length);

        if (doDecrypt)
        {
            if (mKeyProtectionType == ProtectionChecker.PROTECTION_OTCARD)
            {
                // Use OT card to decrypt
                CommonTools.Log(Log.VERBOSE,"data encrypted by OT card");
                key = AuthenticatorContext.getInstance().getProtectionChecker().getOtCardKey();
                if (null == key)
                {
                    CommonTools.Log(Log.VERBOSE,"OT card key not initialized !");
                    throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
                }
            }
            else if (mKeyProtectionType == ProtectionChecker.PROTECTION_MYIDCARD)
            {
                // Use MyID card to decrypt
                CommonTools.Log(Log.VERBOSE,"data encrypted by MyID card");
                key = AuthenticatorContext.getInstance().getProtectionChecker().getMyIDCardKey();
                if (null == key)
                {
                    CommonTools.Log(Log.VERBOSE,"MyID card key not initialized !");
                    throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
                }
            }
            else if (deviceIDType == deviceIDManager.getDeviceID().mDeviceIDType)
            {
                key = cryptoManager.mStorageKey;
            }
            else
            {
                CommonTools.Log(Log.VERBOSE,"data was not encrypted with the current key!");
                String strKey = deviceIDManager.getKey(deviceIDType);
                key = new CommonSymetricKey(strKey);
            }
        }
        Date decryptDate = new Date();
        StringBuffer decryptUserID = new StringBuffer();

        if (doDecrypt) {
            boolean storedReprensationAvailable = true;
            try {
                // A CryptoException here leads to the plaintext reading below; a BlobException
                // while parsing decrypted bytes propagates to the caller.
                byte[] decryptedBlob = key.decrypt(protectedBlob);
                initFromBlobProtected(new Blob(decryptedBlob), decryptDate, decryptUserID);
                storedReprensationAvailable=false;
            } catch (CryptoException e) {
                storedReprensationAvailable=true;
            }

            // decryption failed: the data may be stored unencrypted
            if (storedReprensationAvailable) {
                try {
                    initFromBlobProtected(new Blob(protectedBlob), decryptDate, decryptUserID);
                } catch (BlobException e) {
                    throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
                }
            }
        } else {
            decryptUserID.delete(0,decryptUserID.length());
            decryptUserID.append(mUserID);
        }

        if (!decryptUserID.toString().equals(mUserID)) {
            CommonTools.Log(Log.VERBOSE,"StoredKey - Bad userid stored ! - " + decryptUserID + " - " + mUserID);
            throw new BlobException();
        }
	}

    /**
     * Serializes this key for storage by building the protected layer, encrypting it, then
     * wrapping it in the outer record that the package-private constructors read back. As a side
     * effect, it updates mKeyProtectionType to the protection that was used.
     */
    public byte[] getDataToBeStored(CryptoManager cryptoManager, DeviceIDManager deviceIDManager) throws PasswordCanceledException, InternalErrorException, DeviceUncompatibilityException, CryptoException {
        byte[] blobRet = null;
        ICommonSymetricKey key = null;
        ICommonSymetricKey encryptKey = cryptoManager.mStorageKey;
        AuthenticatorContext ctx = AuthenticatorContext.getInstance();

        ICommonSymetricKey otCardKey = null;
        ICommonSymetricKey myIDCardKey = null;
        // card keys are only considered for personal keys
        if (mKeyUsage == KEY_USAGE_PERSONAL) {
            otCardKey = ctx.getProtectionChecker().getOtCardKey();
            // The OT card key wins when both cards are available; the MyID card key is only
            // queried when the OT card key is null.
            if (null == otCardKey)
                myIDCardKey = ctx.getProtectionChecker().getMyIDCardKey();
        }

        Blob blobKey = convertIntoBlobProtected();
        // Reset before encrypting so that a storage-key encryption records 0; if encryption
        // throws, the field is left at 0.
        mKeyProtectionType = 0;

        try{
            if (null != otCardKey) {
                CommonTools.Log(Log.VERBOSE,"Use OT card for encryption");
                key = otCardKey;

                blobRet = key.encrypt(blobKey.getBytes());
                mKeyProtectionType = ProtectionChecker.PROTECTION_OTCARD;
            } else if (null != myIDCardKey) {
                CommonTools.Log(Log.VERBOSE,"Use MyID card for encryption");
                key = myIDCardKey;

                blobRet = key.encrypt(blobKey.getBytes());
                mKeyProtectionType = ProtectionChecker.PROTECTION_MYIDCARD;
            } else {
                // Use the storage key
                blobRet = encryptKey.encrypt(blobKey.getBytes());
            }
        } catch (CryptoException e) {
            CommonTools.Log(Log.VERBOSE,"getDataToBeStored encryption error");
            throw e;
        }

        // 9: version byte and enrollment time; then key usage, protection type and device ID type bytes
        int blobLen = Blob.getBlobLengthForString(mKeyID)
                + 9
                + 1
                + 1
                + 1
                + Blob.getBlobLengthForBlob(blobRet);

		try {
			Blob protectedBlob = new Blob(blobLen);
            protectedBlob.writeByte(1);
            protectedBlob.writeLong(mEnrollmentDate.getTime());
			protectedBlob.writeString(mKeyID);
			protectedBlob.writeByte(mKeyUsage);
			protectedBlob.writeByte(mKeyProtectionType);
			// Writes the current device's ID type even when a card key was used; on reading, the
			// card protection type is checked first, so this byte selects the key only for
			// storage-key records.
			protectedBlob.writeByte(deviceIDManager.getDeviceID().mDeviceIDType);
			protectedBlob.writeBlob(blobRet);
			blobRet = protectedBlob.getBytes();
		} catch (BlobException e) {
			CommonTools.Log(Log.ERROR,"BlobException in getDataToBeStored (2)");
			throw new InternalErrorException();
		}
        return blobRet;
    }

    /**
     * Reads the protected layer in the order convertIntoBlobProtected writes it, returning the
     * date and user ID through the caller's objects so the constructors can compare the user ID
     * afterwards. A key blob version that is not accepted becomes a BlobException.
     */
    public void initFromBlobProtected(Blob protectedBlob, Date decryptDate, StringBuffer decryptUserID) throws BlobException {
        protectedBlob.readByte(); // version
        decryptDate.setTime(protectedBlob.readLong());
        // Cleared first so any text already in the buffer is replaced rather than appended to.
        decryptUserID.delete(0,decryptUserID.length());
        decryptUserID.append(protectedBlob.readString());
        Blob keyBlob = protectedBlob.readBlob();
        try {
            initFromBlobKey(keyBlob);
        } catch (UnsupportedVersionException e) {
            throw new BlobException();
        }
    }

    /**
     * Builds the plaintext protected layer (version 1, enrollment time, user ID, key blob) that
     * getDataToBeStored then encrypts.
     */
    public Blob convertIntoBlobProtected() throws InternalErrorException {
        Blob blobKey = convertIntoBlobKey();
        // 9: version byte and enrollment time
        int blobLen = Blob.getBlobLengthForString(mUserID)
                + 9
                + Blob.getBlobLengthForBlob(blobKey);
        Blob protectedBlob = null;
        try {
            protectedBlob = new Blob(blobLen);
            protectedBlob.writeByte(1);
            // mEnrollmentDate must be non-null here; the public constructor copies it from
            // lastCloudUpdate.
            protectedBlob.writeLong(mEnrollmentDate.getTime());
            protectedBlob.writeString(mUserID);
            protectedBlob.writeBlob(blobKey);
        } catch (BlobException e) {
            CommonTools.Log(Log.ERROR,"BlobException in getDataToBeStored (1)");
            throw new InternalErrorException();
        }
        return protectedBlob;
    }

    /**
     * The version byte is checked by SecurityUtil.isCompatibleBlobVersion, then the type byte is
     * read, and readLastBytes takes everything left as key data.
     */
    public void initFromBlobKey(Blob blobKeyData) throws BlobException, UnsupportedVersionException
	{
		if (!SecurityUtil.isCompatibleBlobVersion(blobKeyData.readByte())) throw new UnsupportedVersionException();

		mKeyType = blobKeyData.readByte();
		mBlobKeyData = blobKeyData.readLastBytes();
	}

    public Blob convertIntoBlobKey() throws InternalErrorException {
        // version byte + key type byte + key data
        int blobKeyLen = mBlobKeyData.length + 2;
        Blob blobKey;
        try {
            blobKey = new Blob(blobKeyLen);
            // Always writes version 1, whatever version initFromBlobKey accepted on reading.
            blobKey.writeByte(1);
            blobKey.writeByte(mKeyType);
            blobKey.writeBytes(mBlobKeyData);
        } catch (BlobException e) {
            CommonTools.Log(Log.ERROR,"BlobException in convertIntoBlobKey");
            throw new InternalErrorException();
        }
        return blobKey;
    }

	public byte[] getKeyData() throws UnsecureDeviceException
	{
		// Returns the field's own array reference, which is null for a record read with doDecrypt
		// false.
		return mBlobKeyData;
	}

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof StoredKey))
            return false;

        StoredKey other = (StoredKey) o;

        return (other.mUserID.equalsIgnoreCase(mUserID) && (other.mKeyUsage == mKeyUsage) && TextUtils.equals(other.mStorageLabel, mStorageLabel));
    }
}
