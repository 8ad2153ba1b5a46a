/*
 * Parses an enrollment blob from a scanned code and then installs the enrolled key in storage.
 * InitOperationFromBlob reads fields in a fixed order and checks the device against an optional
 * IMEI list and the user's recorded mobile ID. It switches the current user if needed and decodes
 * protection types whose bit layout depends on the blob version. performOperation must run
 * afterwards: it unwraps the key with a personal key when one is named and builds the StoredKey.
 * It then either stores the key and returns the decoded control code, or asks for user
 * authentication first.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.ProtectionChecker;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.device.DeviceIDManager;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.IMEINotFoundException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidCodeException;
import com.elrilix.evidianauthenticator.exception.MustSetPasswordException;
import com.elrilix.evidianauthenticator.exception.NoDataException;
import com.elrilix.evidianauthenticator.exception.NotEnrolledException;
import com.elrilix.evidianauthenticator.exception.PasswordCanceledException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotEnrolledException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;
import com.elrilix.evidianauthenticator.exception.StorageCryptoException;
import com.elrilix.evidianauthenticator.exception.UnauthorizedDeviceException;
import com.elrilix.evidianauthenticator.exception.UnreadableDeviceDataException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.utils.Constants;

import java.io.IOException;
import java.util.Date;

public class Operation_Enroll extends Operation_Generic implements IOperation
{
	private String				mControlCode		= null;
	private StoredKey			mKey				= null;
	private boolean				mCheckIMEI			= false;
	private String				mObfuscateWith		= null;
	private String 				mUserID 			= "";
	private String 				mUserPrettyName 	= null;
	private String				mMobileVirtualID	= "";
	private String				mMobileName			= "";
	private String				mExistingUserMobileID= "";
	private int					mVersion			= 0;
	private String				mKeyId				= "";
	private String				mPersonalKeyId		= "";
	private int					mKeyUsage			= 1;
	/**
	 * Key content read from the blob; performOperation replaces it with the decrypted bytes when a
	 * personal key is named.
	 */
	private Blob				mBlobKey			= null;
	/**
	 * All four protection types start at 0. Versions 0 and 1 copy the single protection byte into
	 * auth and admin, version 2 packs four 2-bit fields into it, and later versions use two 4-bit
	 * fields from each of two bytes.
	 */
	private int					mAppProtectionType	= 0;	
	private int					mAuthProtectionType	= 0;	
	private int					mAdminProtectionType= 0;	
	private int					mEssoProtectionType	= 0;	
	private boolean				mbRWCAllowed		= false;
	private boolean				mbPersonalNotesAllowed	= false;
	private String[]			mszlstWebServers		= null;
	//=========================================================

	@Override
	public void InitOperationFromBlob(ModelManager model, Blob blob) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException 
	{
		int iAdminProtectionType 	= 0;	
		
		try
		{
			boolean	bDeviceIsOK = false;
			//----------------------
			//Read code version
			mVersion = blob.readByte();
			// Versions 0 to 3 pass, and above 3 only Constants.SUPPORTED_VERSION_AUTHENTICATOR_0
			// is accepted; any other value stops parsing before further fields are read.
			if(mVersion > 3)
			{
				if(mVersion != Constants.SUPPORTED_VERSION_AUTHENTICATOR_0)
					throw new UnsupportedVersionException();
			}
			//----------------------
			//Read check IMEI
			if(blob.readByte() == 0)
				mCheckIMEI = false;
			else
				mCheckIMEI = true;
			//----------------------
			mObfuscateWith = new String("");
			//----------------------
			//Read IMEI list
			String szlstIMEI[] = blob.readStringList();
			if((szlstIMEI.length == 0) || !mCheckIMEI)
				mCheckIMEI = false;
			else
			{
				String szIMEI = DeviceIDManager.getIMEI();
				// With the check on, a device that reports no IMEI fails at once instead of being
				// treated as unmatched.
				if((szIMEI == null) || (szIMEI.length() <= 0))
					throw new IMEINotFoundException();
				else
				{
					bDeviceIsOK = false;
					for(int i = 0 ; i < szlstIMEI.length ; i++)
					{
						if(szlstIMEI[i].equalsIgnoreCase(DeviceIDManager.getIMEI()))
						{
							bDeviceIsOK = true;
							mObfuscateWith = new String(DeviceIDManager.getIMEI());
						}
					}
					if(!bDeviceIsOK)
					{
						if(mCheckIMEI)throw new UnauthorizedDeviceException();
					}
				}
			}
			//----------------------
			//Get OS ObfuscationData
	        mObfuscateWith += CommonTools.getOSObfuscationData();
			//----------------------
			//Read control code
			mControlCode = blob.readString();
			//----------------------
			//protection
			iAdminProtectionType = blob.readByte();			
			//	Read key ID
			mKeyId = blob.readString(); 
			//	Read ID of the personal key
			mPersonalKeyId = blob.readString();
			//----------------------
			//Read user ID
			mUserID =  blob.readString(); 
			//----------------------
			//Read user ID PrettyName
			mUserPrettyName =  blob.readString(); 
			//----------------------
			//Read KeyUsage
			mKeyUsage =  blob.readByte(); 
			//----------------------
			//Read key content
			mBlobKey = new Blob(blob.readBlob());
			//----------------------
			if(mUserID.length() == 0)
				throw new InvalidCodeException();
			// performOperation looks up the personal key under mAuthenticatorContext.GetUserID(),
			// so switching here makes that lookup use the blob's user.
			if(!mUserID.equalsIgnoreCase(mAuthenticatorContext.GetUserID()))
			{
				mAuthenticatorContext.SwitchUserID(model, mUserID);
			}
			// Defaults used by versions 0 and 1, which carry no personal details, web servers or
			// allowed-function byte.
			mAppProtectionType	= 0;
			mAuthProtectionType = iAdminProtectionType;
			mAdminProtectionType = iAdminProtectionType;
			mEssoProtectionType = 0;
			mbRWCAllowed = false;
			mbPersonalNotesAllowed = false;
			mszlstWebServers = null;

			//----------------------
			//Read personal details
			if(mVersion >= 2)
			{
				//----------------------
				//Read machine ID
				mMobileVirtualID =  blob.readString(); 
				//----------------------
				//Read MobileName
				mMobileName =  blob.readString(); 
				//----------------------
				//check if enrollment is authorized. Mobile ID cannot change
				String szMobileID = mExistingUserMobileID = mStorage.GetUserIDToDeviceID(mUserID);
				// For key usage other than 1, the mobile ID in the blob must equal the one storage
				// already maps to this user. A usage-1 enrollment may bind a new ID, which
				// performOperation then saves.
				if((mKeyUsage != 1) && !szMobileID.equalsIgnoreCase(mMobileVirtualID)) 
				{
					throw new UnauthorizedDeviceException();
				}
				//----------------------
				//Obfuscation data
				mObfuscateWith += mMobileVirtualID;
				//----------------------
				//Read szlstWebServers
				mszlstWebServers = blob.readStringList();
				//----------------------
				//Read Allowed functions
				int iBlobAllowedFunctions = blob.readByte();
				// Bit 0 allows RWC and bit 1 allows personal notes; for example, 0x02 gives false
				// and true, and 0x03 gives true for both.
				mbRWCAllowed = (iBlobAllowedFunctions & 0x01) == 0x01;
				mbPersonalNotesAllowed = (iBlobAllowedFunctions & 0x02) == 0x02;
				//----------------------
				if(mVersion == 2)
				{
					// Version 2 example with byte 0xE4: app = 0xE4 & 0x03 = 0, auth = 0x04 >> 2 =
					// 1, admin = 0x20 >> 4 = 2, and ESSO = 0xC0 >> 6 = 3.
					mAppProtectionType 		= (iAdminProtectionType & 0x03);	
					mAuthProtectionType 	= (iAdminProtectionType & 0x0C) >> 2;	
					mAdminProtectionType 	= (iAdminProtectionType & 0x30) >> 4;	
					mEssoProtectionType 	= (iAdminProtectionType & 0xC0) >> 6;	
				}
				else
				{
						//----------------------
						//Read second protection byte
						int iSecondProtectionType = blob.readByte();			

						// Any version above 2 reads a second byte. For example, 0x5A and 0x31 give
						// app 10, auth 5, admin 1 and ESSO 3.
						mAppProtectionType 		= (iAdminProtectionType & 0x0F);	
						mAuthProtectionType 	= (iAdminProtectionType & 0xF0) >> 4;	
						
						mAdminProtectionType 	= (iSecondProtectionType & 0x0F);	
						mEssoProtectionType 	= (iSecondProtectionType & 0xF0) >> 4;	
				}
			}
		}
		catch (BlobException e)
		{
			// A read past the end of the blob or a malformed field surfaces as an invalid code,
			// whatever field failed.
			throw new InvalidCodeException();
		}
	}

	//============================================================================
	public OperationResult performOperation(ModelManager model, boolean bCreatePinOrRequireAuth, boolean overwrite, String STLABEL_KEY) throws InternalErrorException, InvalidCodeException, IOException, StorageCryptoException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException, MustSetPasswordException, GenericErrorException, NotEnrolledException
	{
		// Set from bCreatePinOrRequireAuth. When true, a key that needs protection makes the
		// method throw E_PROTECTION_NEEDTOPROMPTUSER instead of opening the protection prompt and
		// returning null.
		boolean bNeedingPinCreationOrAuthentication;
		//Personal key and its private key, when one is specified
		StoredKey key 		= null;
		ICommonPrivateKey pk = null;
		boolean   authRequired = false;

		CommonTools.Log(CommonTools.VERBOSE,"performOperation: Enroll");
		//----------------------
		if(mPersonalKeyId.length() > 0)
		{
			//Personnal key specified, so we MUST find it
			try
			{
				// The first lookup passes true. When storage answers that the user must be
				// prompted, a second lookup with false fetches the key and sets authRequired,
				// which skips both the unwrap and the StoredKey build.
				key = mStorage.retrieveKeyFromKeyID(model, mAuthenticatorContext.GetUserID(), mPersonalKeyId, true);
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
				if (e.getErrorCode() == GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER) {
					CommonTools.Log(CommonTools.VERBOSE, "Key needs authentication.");
					try
					{
						key = mStorage.retrieveKeyFromKeyID(model, mAuthenticatorContext.GetUserID(), mPersonalKeyId, false);
					}
					catch (NoDataException e1)
					{
						throw new NotEnrolledException();
					}
					catch (CryptoException e1)
					{
						throw new StorageCryptoException();
					}
					authRequired = true;
				} else
					throw e;
			}
			if(!authRequired) {
				//----------------------
				// The personal key was found we can now decrypt 
				//	the private key
				byte[] blockPK;
				blockPK = key.getKeyData();
				try {
					// The personal key's data must parse as a private key; otherwise the personal
					// key counts as not enrolled.
					pk = new CommonPrivateKey(blockPK);
				} catch (BlobException e) {
					throw new NotEnrolledException();
				}
				byte[] blobKeyDec;
				try {
					//Decrypt blob key with private key
					blobKeyDec = pk.decrypt(mBlobKey.getBytes(), "");
	
				} catch (CryptoException e) {
					throw new NotEnrolledException();
				} catch (RequiredKeyNotReadableException e) {
					throw new NotEnrolledException();
				}
				// From here mBlobKey holds the unwrapped key, so the StoredKey below is built from
				// clear content.
				mBlobKey = new Blob(blobKeyDec);
			}
		}
		//----------------------
		//----------------------
		if(!authRequired)
		{
			try 
			{
				// The StoredKey is built only after any unwrap, with the current date and the
				// "key_" prefix; a parse or version failure records a failed enrollment event and
				// reports the device as incompatible.
				mKey = new StoredKey(mKeyId, mUserID, mKeyUsage, mBlobKey, new Date(), "key_");
			}
			catch(BlobException e)
			{
				model.insertEventQrentryEnrol(mKey, false, R.string.error_uncompatible_device);
				throw new DeviceUncompatibilityException();
			} 
			catch (UnsupportedVersionException e) 
			{
				model.insertEventQrentryEnrol(mKey, false, R.string.error_unsupported_version);
				throw new DeviceUncompatibilityException();
			}
		}
		//----------------------
		bNeedingPinCreationOrAuthentication		= bCreatePinOrRequireAuth;
	
		if((mKey != null) && 
		   (mKey.mKeyUsage == 1) &&
		 (mAppProtectionType < 2))
		{
			int iAuthProtectionType = mAuthProtectionType;
		}

		// Storage happens only when no prompt is pending and ProtectionChecker reports that the
		// new key needs no PIN creation or authentication.
		if(!authRequired && !ProtectionChecker.isNeedingToCreatePinOrAuthenticate(model, mAuthenticatorContext, mKey))
		{
			//----------------------
			//	Check that the key data holds a valid private key
			byte[] blockPK = null;

			blockPK = mKey.getKeyData();
			CommonPrivateKey aCommonPrivateKey = null;
			
			try
			{
				// Parsing the key data checks that it holds a private key before anything is
				// written to storage.
				aCommonPrivateKey = new CommonPrivateKey(blockPK);
			}
			catch(BlobException e)
			{
				model.insertEventQrentryEnrol(mKey, false, R.string.error_invalid_private_key);
				throw new InvalidCodeException("Invalid private key");
			}
			//------------------------
			// Decrypt the control code
			String szControlCodeDec = mControlCode;
			
			if(mObfuscateWith != null)
			{
				CommonTools.Log(CommonTools.DEBUG, "Version > " + String.valueOf(mVersion));
               	CommonTools.Log(CommonTools.DEBUG, "Operation Decrypt");
				szControlCodeDec = CommonTools.obfuscate(mControlCode, mObfuscateWith.toUpperCase(), (mVersion >= 2 ? CryptoManager.CRYPTO_ALGO_SHA256 : CryptoManager.CRYPTO_ALGO_MD5));
			}
			
			try
			{
				mStorage.SetUserIDToPrettyName(mUserID, mUserPrettyName);
				if((mMobileVirtualID != null) && (mMobileVirtualID.length() > 0))
					mStorage.SetUserIDToDeviceID(mUserID, mMobileVirtualID);
				
				// Only the first usage-1 key listed is compared. Re-enrolling that same key ID
				// keeps the usage-0 keys, while a different usage-1 key deletes all of them for
				// this user.
				if(mKey.mKeyUsage == 1) 
				{
					//If another key of usage 1 is already stored, delete the stored keys of usage 0
					StoredKey enumeratedKey[] = null;
					try
					{

						//Check if keys of usage 1 are enrolled
						enumeratedKey = mStorage.enumerateKeys(mUserID, 1, false);
						if(enumeratedKey.length > 0)
						{
							if(!enumeratedKey[0].mKeyID.equalsIgnoreCase(mKey.mKeyID))
							{
								enumeratedKey = mStorage.enumerateKeys(mUserID, 0, false);
								for(int i = 0 ; i < enumeratedKey.length ; i++)
								{
									mStorage.deleteUserKeys(mUserID, enumeratedKey[i].mStorageLabel);
								}
							}
						}

					}
					catch (UnreadableDeviceDataException e)
					{
						// An unreadable key list records a failed event but does not stop
						// enrollment; storeKey still runs.
						model.insertEventQrentryEnrol(mKey, false, R.string.error_uncompatible_device);
						e.printStackTrace();
					}
				}
				// overwrite and STLABEL_KEY pass straight through to storage; an IO or crypto
				// failure records a failed event before being rethrown.
				mStorage.storeKey(mKey, overwrite, STLABEL_KEY);
			}	
			catch(IOException e)
			{
				model.insertEventQrentryEnrol(mKey, false, R.string.error_io);
				throw new IOException();
			}
			catch(CryptoException e)
			{
				model.insertEventQrentryEnrol(mKey, false, R.string.error_not_enrolled);
				throw new StorageCryptoException();
			}
			model.insertEventQrentryEnrol(mKey, true, R.string.account_qrentry_enrolled);
			// The result carries the decoded control code, not the key, as its string value.
			return new OperationResult(mUserID, OperationFactory.TYPE_ENROLL, OperationResult.STATUS_OK, szControlCodeDec);
		}
		else if(bNeedingPinCreationOrAuthentication)
		{
			//Caller asked to be told that authentication is required
			throw new GenericErrorException(GenericErrorException.E_PROTECTION_NEEDTOPROMPTUSER);
		}
		else
		{
			// Ask for the protection required by the key
			int protectedObjectType = 2;
			// The type defaults to 2 when no StoredKey was built.
			if (mKey !=null)
				protectedObjectType = ProtectionChecker.getKeyProtectedObjectType(mKey);
			else
				if (pk !=null)
					protectedObjectType = ProtectionChecker.getKeyProtectedObjectType(key);

			// Opens the ENROLL_SET_PIN protection flow on the current activity and returns null,
			// so callers must accept a null result here.
			AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(AuthenticatorActivity.getInstance(), protectedObjectType, ProtectionChecker.ENROLL_SET_PIN, "", "");		
			return null;
		}
		
	}
}
