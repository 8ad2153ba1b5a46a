package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.ProtectionChecker;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.device.DecryptionException;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidCodeException;
import com.elrilix.evidianauthenticator.exception.NoDataException;
import com.elrilix.evidianauthenticator.exception.NotEnrolledException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;
import com.elrilix.evidianauthenticator.exception.StorageCryptoException;
import com.elrilix.evidianauthenticator.exception.UnreadableDeviceDataException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.utils.Constants;

import java.io.IOException;

public class Operation_Decrypt extends Operation_Generic implements IOperation
{
	private String mKeyIdentifier = "";
	private String mUserID = "";
	private Blob mBlobCyphered = null;	
	private byte[] mBlobOTPObfuscation = null;
	private int mVersion = 0;
	
	@Override
	public void InitOperationFromBlob(ModelManager __context, Blob __bufferOriginal) throws InvalidCodeException, UnsupportedVersionException
	{
		try
		{
			mVersion = 0;
			mVersion = __bufferOriginal.readByte();
			// Versions above 2 are rejected. The version also selects the payload layout and the
			// hash algorithm used with the device ID.
			if (mVersion > 2) {
				throw new UnsupportedVersionException();
			}

			CommonTools.Log(CommonTools.ERROR, "Operation Decrypt > InitOperationFromBlob > Version = " + mVersion);

			//basic information unencrypted
			mKeyIdentifier = __bufferOriginal.readString();
			mUserID = __bufferOriginal.readString();

			// mini buffer
			mBlobOTPObfuscation = __bufferOriginal.readMiniBytes();

			// versions 0 and 1 carry the cyphered data as the remaining bytes
			if (mVersion == 0 || mVersion == 1) {
				mBlobCyphered = new Blob( __bufferOriginal.readLastBytes());
			} else {
				// From version 2 on, the payload is its own blob, so more fields can follow it.
				mBlobCyphered = __bufferOriginal.readBlob();
			}

			// The IP is read only after a separate payload blob. The session ID is present only
			// when the IP string is non-empty.
			if (mVersion > 1 && mVersion != Constants.SUPPORTED_VERSION_AUTHENTICATOR_0) {

				mComputerIP = __bufferOriginal.readString();

				if (mComputerIP.length() > 0)
					mFmkSessionID = __bufferOriginal.readDWORD();
			}
		}
		catch(BlobException be)
		{
			// Any truncated or malformed field is reported as an invalid code.
			throw new InvalidCodeException();
		}
	}
	
	@Override
	public OperationResult performOperation(ModelManager __context, boolean __performSilentTest, boolean __isAutoAuth, String __passwordPlaceholder) throws NotEnrolledException, StorageCryptoException, IOException, InternalErrorException, UnreadableDeviceDataException, DecryptionException, InvalidCodeException, UnsecureDeviceException, DeviceUncompatibilityException, GenericErrorException
	{
		CommonTools.Log(CommonTools.VERBOSE, "performOperation: Auth");
		
		// test if user is already enrolled
		if (mUserID.length() > 0 && !mUserID.equalsIgnoreCase(mAuthenticatorContext.GetUserID()))
		{
			// A different named user is made active only if that user is enrolled. An empty
			// mUserID keeps the current user.
			if (mStorage.testIfUserIsEnrolled(mUserID))
			{
				mAuthenticatorContext.SwitchUserID(__context, mUserID);
			}
			else
			{
				throw new NotEnrolledException();
			}
		}

		boolean bAuthRequired = false;
		StoredKey key = null;
		try
		{
			// The first read passes true. If it fails with E_PROTECTION_NEEDTOPROMPTUSER, the key
			// is read again with false and authentication is marked as required; other error codes
			// are rethrown.
			key = mStorage.retrieveKeyFromKeyID(__context, mAuthenticatorContext.GetUserID(), mKeyIdentifier, true);
		}
		catch (NoDataException e)
		{
			throw new NotEnrolledException();
		} 
		catch (CryptoException e) 
		{
			throw new StorageCryptoException();
		} 
		catch (GenericErrorException e)
		{
			if (e.getErrorCode() == GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER)
			{
				CommonTools.Log(CommonTools.VERBOSE, "Key needs authentication.");
				bAuthRequired = true;
				try 
				{
					key = mStorage.retrieveKeyFromKeyID(__context, mAuthenticatorContext.GetUserID(), mKeyIdentifier, false);
				} 
				catch (NoDataException e1) 
				{
					throw new NotEnrolledException();
				} 
				catch (CryptoException e1) 
				{
					throw new StorageCryptoException();
				}
			}
			else 
				throw e;
		}
		
		if (!bAuthRequired)
		{
			// Even when the key was read directly, the protection checker can still require
			// authentication for the key's protection type.
			if (!ProtectionChecker.userNeedToAuth(__context, mAuthenticatorContext, ProtectionChecker.getKeyProtectedObjectType(key), true)) 
			{
				byte[] keyKeyData = key.getKeyData();
				
				CommonPrivateKey cypherKey = null;
				try {
					cypherKey = new CommonPrivateKey(keyKeyData);
				} catch (BlobException e1) {
					throw new UnreadableDeviceDataException();
				}
				
				byte[] buffCyphered = mBlobCyphered.getBytes();
				byte[] buffOriginal = null;
				try {
					// Both a crypto failure and an unreadable required key are reported as
					// DecryptionException.
					buffOriginal = cypherKey.decrypt(buffCyphered, "");
				} catch (CryptoException e) {
					throw new DecryptionException();
				} catch (RequiredKeyNotReadableException e) {
					e.printStackTrace();
					throw new DecryptionException();
				}
				
				Blob bufferOriginal = new Blob(buffOriginal);
				
				// Return password
				String otp = null;
				try {					
					// The decrypted data starts with a mini blob that is skipped; the code is the
					// string that follows it.
					bufferOriginal.readMiniBlob();
					otp = bufferOriginal.readString();
				} catch (BlobException e) {
					throw new InvalidCodeException();
				}

				// retrieve deviceID (based on userid)
				String currentDeviceID = mStorage.GetUserIDToDeviceID(mUserID);
				// The device ID step runs only when a device ID is stored for mUserID. Version 2
				// passes SHA-256 as the algorithm, and earlier versions pass MD5.
				if (currentDeviceID != null && currentDeviceID.length() > 0) {
					CommonTools.Log(CommonTools.DEBUG, "Version > " + mVersion);
					CommonTools.Log(CommonTools.DEBUG, "Operation Decrypt");
					otp = CommonTools.obfuscate(otp, currentDeviceID.toUpperCase(), (mVersion >= 2 ? CryptoManager.CRYPTO_ALGO_SHA256 : CryptoManager.CRYPTO_ALGO_MD5));
				}

				otp = CommonTools.obfuscate(otp, mBlobOTPObfuscation);

				// notify the event
				__context.insertEventQrentryAuth(key, true, R.string.account_qrentry_auth);

				// return otp
				return new OperationResult(mAuthenticatorContext.GetUserID(), OperationFactory.TYPE_SSPRDECODE, OperationResult.STATUS_OK, otp);
			} 
			else 
			{
				// A silent test throws so that the caller knows a prompt is needed. Otherwise a
				// protection check starts, as a notification check for auto authentication or as a
				// PIN check, and null is returned because no result exists yet.
				if (__performSilentTest)
				{
					throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
				}
				else if (__isAutoAuth) {
					AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(AuthenticatorActivity.getInstance(), 
							ProtectionChecker.getKeyProtectedObjectType(key), ProtectionChecker.AUTH_FROM_NOTIFICATION, "", "");
				} else {
					AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(AuthenticatorActivity.getInstance(), ProtectionChecker.getKeyProtectedObjectType(key), ProtectionChecker.AUTH_CHECK_PIN, "", "");
				}
				return null;
			}
		}
		else
		{
			// This branch gets the same handling when the key could only be read with protection
			// checking turned off.
			if (__performSilentTest)
			{
				throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
			}
			else if (__isAutoAuth) {
				AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(AuthenticatorActivity.getInstance(), 
						ProtectionChecker.getKeyProtectedObjectType(key), ProtectionChecker.AUTH_FROM_NOTIFICATION, "", "");
			} else {
				AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(AuthenticatorActivity.getInstance(), ProtectionChecker.getKeyProtectedObjectType(key), ProtectionChecker.AUTH_CHECK_PIN, "", "");
			}
			return null;
		}
	}
}
