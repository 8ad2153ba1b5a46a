/*
 * Holds one process-wide authenticator state: the device ID manager, the crypto manager and the
 * storage built on both, the current and previous user, and a protection checker. getInstance
 * builds it once and reuses it. handleScan is the main entry point and delegates to analyseScan.
 * An app-scheme link starts a network enrolment. A qrentry code is Base64 data split into numbered
 * parts that build up in mBlobs over several calls; after the last part they are joined, decrypted
 * with the QR code key when one exists, and run as an operation from OperationFactory. A
 * successful result naming a user switches the current user, and handleScan turns each failure
 * into a recorded event plus an on-screen message.
 */
package com.elrilix.evidianauthenticator;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.Blob;
import com.elrilix.evidianauthenticator.crypto.BlobException;
import com.elrilix.evidianauthenticator.crypto.CommonInteger;
import com.elrilix.evidianauthenticator.crypto.CommonTools;
import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.crypto.ICommonPrivateKey;
import com.elrilix.evidianauthenticator.crypto.ICommonSymetricKey;
import com.elrilix.evidianauthenticator.crypto.IOperation;
import com.elrilix.evidianauthenticator.crypto.OperationFactory;
import com.elrilix.evidianauthenticator.crypto.OperationResult;
import com.elrilix.evidianauthenticator.device.DecryptionException;
import com.elrilix.evidianauthenticator.device.DeviceIDManager;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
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
import com.elrilix.evidianauthenticator.exception.UnknownOperationException;
import com.elrilix.evidianauthenticator.exception.UnreadableDeviceDataException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.SettingsSaved;
import com.elrilix.evidianauthenticator.models.Storage;
import com.elrilix.evidianauthenticator.net.RESTClient;
import com.elrilix.evidianauthenticator.utils.SecurityUtil;

import org.bouncycastle.util.encoders.DecoderException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class AuthenticatorContext
{
	/**
	 * Upper bound for the part count read from a code header; a count above 50, zero or negative
	 * is rejected as a bad code.
	 */
	private static final int MAX_STEP_COUNT = 50;

	/**
	 * Static, so the context passed to the latest getInstance call replaces the one used at
	 * construction for every later use.
	 */
	private static Context mContext;
	/**
	 * The single instance, created lazily by the two-argument getInstance and never cleared in
	 * this class.
	 */
	private static AuthenticatorContext authenticatorContext;

	/**
	 * Tokens seen by isAlrealdyRead; entries are only ever added, so a token stays marked as read
	 * for the life of the instance.
	 */
	private HashMap<String,String> mTokenAlreadyRead = new HashMap<String, String>();
	
	/**
	 * Progress of a multi-part code for the UI: mCount is the total number of parts and mIndex the
	 * zero-based part to ask for next.
	 */
	public static class PendingScan
	{
		public int mIndex = 0;
		public int mCount = 0;
	}
	RESTClient restclient = null;
	
	private DeviceIDManager mDeviceIDManager = null;
	private Storage mStorage = null;
	private CryptoManager mCryptoManager = null;
	private Blob[] mBlobs = null;
	/**
	 * Number of distinct parts held in mBlobs; because an index beyond it is refused, the held
	 * parts always fill indexes 0 to mDoneStepCount-1 with no gaps.
	 */
	private int mDoneStepCount = 0;
	/**
	 * Set while a qrentry header is being parsed; if it is still set when analyseScan starts, the
	 * previous call threw midway and the parts gathered so far are dropped.
	 */
	private boolean mScanAnalysisInProgress = false;
	/**
	 * Id and token taken from the last enrolment link, passed on to the REST client.
	 */
	private String mAuthid = "";
	private String mToken = "";
	private String mScan = "";
	/**
	 * Payload handed to OperationFactory; it is kept after the operation, and
	 * isScanAnalysisInProgress reports true while it is non-null.
	 */
	private Blob blobData = null;
	private PendingScan mPendingScan = null;
	private DeviceSecuritySummary deviceSecuritySummary = null;
	private String mPreviousUserID = "";
	private String mUserID = "";
	private ICommonSymetricKey mUserKey = null;
	private ICommonPrivateKey mUserPersonalKey = null;
	private String mResultCode = "";
	/**
	 * When non-null, the next qrentry scan reuses it with its read offset reset instead of
	 * decoding the new code, and it is then cleared.
	 */
	private Blob mBlobData = null;
	private ProtectionChecker mProtectionChecker = null;
	private SettingsSaved mSettingsSaved = null;
	private String strResult = "";
	private boolean launchScan = false;
	private ActivityCompat currentActivity = null;

	/**
	 * The operation and result are kept only by analyseScan calls with createMobile true.
	 */
	private IOperation mMobileOp = null;
	private OperationResult mOpResult = null;

	private Handler mainHandler = null;

	/**
	 * The first call constructs the instance, so construction exceptions can only come from it;
	 * later calls only replace the static context and hand the model manager to the current
	 * protection checker.
	 */
	public static AuthenticatorContext getInstance(Context context, ModelManager modelManager) throws InternalErrorException, DeviceUncompatibilityException
	{
		if (AuthenticatorContext.authenticatorContext == null)
		{
			AuthenticatorContext.authenticatorContext = new AuthenticatorContext(context, modelManager);
			AuthenticatorContext.mContext = context;

		}
		else
		{
			AuthenticatorContext.mContext = context;
			AuthenticatorContext.authenticatorContext.setModelManager(modelManager);
		}
		return AuthenticatorContext.authenticatorContext;
	}
	
	/**
	 * Returns null until the two-argument overload has run once.
	 */
	public static AuthenticatorContext getInstance(){

		return AuthenticatorContext.authenticatorContext;
	}

	/**
	 * Order matters: the crypto manager needs the device ID manager and the storage needs both;
	 * the storage then supplies the last user ID, which becomes both current and previous user, so
	 * an immediate revert does nothing. The ProtectionChecker is given mProtectionChecker, which
	 * is still null at this point, as its previous checker.
	 */
	private AuthenticatorContext(Context context, ModelManager modelManager) throws InternalErrorException, DeviceUncompatibilityException
	{
		AuthenticatorContext.mContext = context;
		mDeviceIDManager = new DeviceIDManager(AuthenticatorContext.mContext);
		mCryptoManager = new CryptoManager(mDeviceIDManager);
		mStorage = new Storage(mCryptoManager, mDeviceIDManager, AuthenticatorContext.mContext);
		mPreviousUserID = mUserID = mStorage.GetLastUserID();
		Log.d("ELRILIX", "AuthenticatorContext new mProtectionChecker with modelManager="+modelManager);
		mProtectionChecker = new ProtectionChecker(modelManager, this, mProtectionChecker);
		// The navigation user name is updated only when an activity instance already exists.
		if(AuthenticatorActivity.getInstance() != null)
			AuthenticatorActivity.getInstance().setNavUserName(GetUserName());
		mTokenAlreadyRead = new HashMap<String, String>();
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	private void setModelManager(ModelManager modelManager)
	{
		mProtectionChecker.setModelManager(modelManager);
	}

	public void setDeviceSecuritySummary(DeviceSecuritySummary deviceSecuritySummary)
	{
		this.deviceSecuritySummary = deviceSecuritySummary;
	}
	
	public DeviceSecuritySummary getDeviceSecuritySummary()
	{
		return deviceSecuritySummary;
	}

	public DeviceIDManager getDeviceIDManager()
	{
		return mDeviceIDManager;
	}
	
	public final String GetUserID()
	{
		return mUserID;
	}

	/**
	 * Returns an empty string when no user is selected; otherwise the storage's display name for
	 * the current ID.
	 */
	public final String GetUserName()
	{
		String strResult = "";
		if (mUserID != null && mUserID.length() != 0)
		{
			strResult = mStorage.GetUserIDToPrettyName(mUserID);
		}
		return strResult;
	}
	
	/**
	 * Returns false and changes nothing when the ID is already current. Otherwise it records the
	 * old ID as previous, persists the new one as the last user, chains a fresh ProtectionChecker
	 * to the old one, clears the cached keys and rebuilds the settings, and returns true.
	 */
	public final boolean SwitchUserID(ModelManager modelManager, String userID)
	{
		boolean bResult = false;

		if (mUserID.equals(userID))
		{
			bResult = false;
		}
		else
		{
			bResult = true;
			mPreviousUserID = mUserID;
			mUserID = userID;

			mStorage.SetLastUserID(mUserID);

			mProtectionChecker = new ProtectionChecker(modelManager, this, mProtectionChecker);
			
			// The cached keys belong to the user being left, so they are cleared.
			mUserKey = null;
			mUserPersonalKey = null;
			// The notification token of the existing settings is carried over; without settings,
			// the context-only constructor is used.
			if(mSettingsSaved != null)
				mSettingsSaved = new SettingsSaved(mSettingsSaved.getNotificationToken(mContext), mContext);
			else
				mSettingsSaved = new SettingsSaved(mContext);
			if(AuthenticatorActivity.getInstance() != null)
				AuthenticatorActivity.getInstance().setNavUserName(GetUserName());
		}

		return bResult;
	}

	/**
	 * With current B and previous A, SwitchUserID makes current A and previous B, then the next
	 * line sets previous to A too; a second revert therefore finds both equal and returns false.
	 */
	public final boolean RevertSwitchUserID(ModelManager modelManager)
	{
		boolean bResult = false;
		if (mUserID.equals(mPreviousUserID))
		{
			bResult = false;
		}
		else
		{
			bResult = true;
			SwitchUserID(modelManager, mPreviousUserID);
			mPreviousUserID = mUserID;
		}

		return bResult;
	}

	/**
	 * Creates the settings lazily on first use through reinitSettingsSaved.
	 */
	public SettingsSaved getSettingsSaved()
	{
		if(mSettingsSaved == null)
			reinitSettingsSaved();
		return mSettingsSaved;
	}

	public String getResultCode()
	{
		return mResultCode;
	}
	public void setCurrentActivity(ActivityCompat activity)
	{
		this.currentActivity = activity;
	}

	public ActivityCompat getCurrentActivity()
	{
		return currentActivity;
	}

	public Storage getStorage()
	{
		return mStorage;
	}

	/**
	 * Rebuilds the settings while keeping the notification token of the existing ones; without
	 * any, it starts from an empty token.
	 */
	public void reinitSettingsSaved()
	{
		if(mSettingsSaved !=null)
			mSettingsSaved = new SettingsSaved(mSettingsSaved.getNotificationToken(mContext), mContext);
		else
			mSettingsSaved = new SettingsSaved("", mContext);
	}
	
	public ProtectionChecker getProtectionChecker()
	{
		return mProtectionChecker;
	}

	public void setStrResult(String strResult)
	{
		this.strResult = strResult;
	}
	
	public boolean isLaunchScan(){

		return launchScan;
	}
	
	public void setLaunchScan(boolean b){
		this.launchScan = b;
	}


	/**
	 * Returns STATUS_NETWORK_INPROGRESS for an enrolment link, STATUS_MISSING while parts are
	 * still outstanding, or else the result of the operation. A part's header holds a version
	 * byte, the part count, the part index and an ignored size byte, followed by the part data.
	 * Example: for a three-part code scanned as 0, 1, 2, the count goes to 1 and then 2 with the
	 * next index 1 and then 2, and part 2 makes it 3 and joins parts 0 to 2.
	 */
	public OperationResult analyseScan(ModelManager modelManager, String originalQR, boolean offline, boolean isScheme, boolean createMobile, String pin)
		throws
		IOException,
		NotEnrolledException,
		UnknownOperationException,
		InvalidCodeException,
		InternalErrorException,
		StorageCryptoException,
		UnreadableDeviceDataException,
		DecryptionException,
		UnauthorizedDeviceException,
		IMEINotFoundException,
		UnsecureDeviceException,
		DeviceUncompatibilityException,
		RequiredKeyNotEnrolledException,
		RequiredKeyNotReadableException,
		PasswordCanceledException,
		MustSetPasswordException,
		UnsupportedVersionException, GenericErrorException
	{
		CommonTools.Log(Log.VERBOSE, "analyseScan: " + originalQR.length());

		// The raw scan is stored before any check, so it is kept even when the code is rejected
		// later.
		mScan = originalQR;
		// Both the single-slash and double-slash forms of the app scheme are enrolment links and
		// skip qrentry parsing entirely.
		if (originalQR.startsWith("com.elrilix.evidianauthenticator:/r/") || originalQR.startsWith("com.elrilix.evidianauthenticator://r/") ){
			
			startAuthenticatorEnrol(modelManager, originalQR);
			return new OperationResult(OperationFactory.TYPE_ENROLL, OperationResult.STATUS_NETWORK_INPROGRESS);
		}

		Blob blob = null;
		// For "dummy", parsing is skipped and the blobData left by an earlier call is handed to
		// the factory again.
		if (originalQR != null && !originalQR.equals("dummy"))
		{
			// Everything after the first "qrentry?" is taken as the Base64 code, whatever precedes
			// it.
			int index = originalQR.indexOf("qrentry?");
			if (index == -1)
			{
				throw new InvalidCodeException("no qrentry prefix");
			}
			else
			{
				String blobString = originalQR.substring(index + "qrentry?".length());
				if (blobString.length() < 10)
				{
					throw new InvalidCodeException("too short length");
				}

				if (mBlobData != null)
				{
					// resume scan.
					blobData = mBlobData;
					blobData.reinitOffset();
					mBlobData = null;
				}
				else
				{
					if (mScanAnalysisInProgress)
					{
						CommonTools.Log(Log.WARN, "Last call to analyseScan was interrupted, probably by a previous exception");
						mBlobs = null;
						mDoneStepCount = 0;
					}
					mScanAnalysisInProgress = true;
					// A new PendingScan is created for each decoded part; it is set back to null
					// only when all parts are joined or by resetPendingScan.
					mPendingScan = new PendingScan();

					// first try scan
					byte[] data = null;
					try
					{
						data = CommonTools.base64decode(blobString);
					}
					catch (IllegalArgumentException | DecoderException e)
					{
						throw new InvalidCodeException("Content is not a valid Base64 string");
					}

					blob = new Blob(data);
					// yay! we got some content!!
					int generalVersion;
					try
					{
						generalVersion = blob.readByte();
						CommonTools.Log(Log.VERBOSE, "analyseScan: General Version: " + generalVersion);
						// An incompatible general version stops the scan before any part is
						// stored.
						if (!SecurityUtil.isCompatibleBlobVersion(generalVersion))
						{
							throw new UnsupportedVersionException();
						}

						int count = blob.readByte();
						CommonTools.Log(Log.VERBOSE, "analyseScan: count: " + count);
						// basic check
						if (count > MAX_STEP_COUNT || count <= 0)
						{
							throw new InvalidCodeException("bad part count");
						}
						// The array is sized by the count of the first part seen and kept until
						// the full code is assembled. A part of another count belongs to another
						// code, so the parts gathered so far are dropped.
						if (mBlobs == null || mBlobs.length != count)
						{
							mBlobs = new Blob[count];
							mDoneStepCount = 0;
						}

						// The part index is zero-based, so valid values run from 0 to count-1.
						int partIndex = blob.readByte();
						CommonTools.Log(Log.VERBOSE, "analyseScan: index: " + partIndex);
						// size byte, not used
						blob.readByte();
						// basic check
						if (partIndex >= count || partIndex < 0)
						{
							throw new InvalidCodeException("bad part index");
						}

						// Parts must arrive in order. Example: with parts 0 and 1 held (count 2),
						// scanning part 3 of 4 stores nothing and returns STATUS_MISSING with
						// mIndex 2.
						if (partIndex > mDoneStepCount)
						{
							CommonTools.Log(Log.WARN, "Unexpected index: " + partIndex + "/" + count);
							OperationResult opResult = new OperationResult(OperationFactory.TYPE_UNKNOWN, OperationResult.STATUS_MISSING);
							mPendingScan.mCount = count;
							mPendingScan.mIndex = mDoneStepCount;
							mScanAnalysisInProgress = false;
							return opResult;
						}

						// A rescanned part does not advance the count, but its data is still
						// overwritten by the new copy.
						if (mBlobs[partIndex] != null)
						{
							CommonTools.Log(Log.WARN, "partial data already scanned: " + partIndex + "/" + count);
						}
						else
						{
							mDoneStepCount++;
							CommonTools.Log(Log.VERBOSE, "partial data step count: " + mDoneStepCount);
						}

						// The bytes remaining after the four header bytes form this part's data.
						mBlobs[partIndex] = new Blob(blob.readLastBytes());

						// Any index but the last one returns here and asks for the next index.
						// Since earlier parts are enforced, reaching the last index means all
						// parts are held; a one-part code (count 1, index 0) goes straight to
						// assembly.
						if (partIndex < count - 1)
						{
							OperationResult opResult = new OperationResult(OperationFactory.TYPE_UNKNOWN, OperationResult.STATUS_MISSING);
							mPendingScan.mCount = count;
							mPendingScan.mIndex = partIndex + 1;
							mScanAnalysisInProgress = false;
							return opResult;
						}

						// Joins the parts in index order into one buffer.
						blob = new Blob();
						for (int i = 0; i < mDoneStepCount; i++)
						{
							blob.appendBlob(mBlobs[i]);
						}

						// The state is cleared before decryption, so a failed decrypt leaves no
						// parts behind and the next scan starts a new code.
						mScanAnalysisInProgress = false;
						mBlobs = null;
						mDoneStepCount = 0;
						mPendingScan = null;
					}
					catch (BlobException e)
					{
						// A truncated header is a malformed code, as the range checks above.
						throw new InvalidCodeException("truncated header");
					}

					byte[] payload = null;
					// Decrypts only when the crypto manager holds a QR code key; otherwise the
					// joined bytes are used as they are.
					if (mCryptoManager.mQRCodeKey != null)
					{
						try
						{
							payload = mCryptoManager.mQRCodeKey.decrypt(blob.getBytes());
						}
						catch (CryptoException e)
						{
							throw new InvalidCodeException("Unable to decrypt code");
						}
					}
					else
					{
						payload = blob.getBytes();
					}

					blobData = new Blob(payload);
				}
			}
		}

		// The factory picks the operation from blobData, which is either the data just assembled
		// or, for "dummy", whatever was left from before.
		IOperation mobileOp = OperationFactory.getMobileOperation(modelManager, blobData);

		OperationResult opResult = mobileOp.performOperation(modelManager, isScheme, createMobile, pin);

		// Only a successful result that names a user switches the current user.
		if (opResult != null &&
		opResult.mStatus == OperationResult.STATUS_OK &&
		opResult.mUserID.length() > 0)
		{
			// SwitchUserID clears the personal key only on an actual change, so this also clears
			// it when the enrolled user is already current.
			if (opResult.mType == OperationFactory.TYPE_ENROLL)
			{
				mUserPersonalKey = null;
			}
			SwitchUserID(modelManager, opResult.mUserID);
		}
		// handleScan passes fromCamera as createMobile, so only camera scans keep the operation
		// and its result here.
		if (createMobile == true)
		{
			mMobileOp = mobileOp;
			mOpResult = opResult;
		}
		return opResult;
	}

	
	public PendingScan getPendingScan()
	{
		return mPendingScan;
	}

	/**
	 * Clears the pending state, the kept blobData and the parts gathered so far.
	 */
	public void resetPendingScan()
	{
		// Because blobData is dropped, isScanAnalysisInProgress returns false afterwards and a
		// later "dummy" scan has no data to reuse.
		Log.d("ELRILIX","ResetPendingScan");
		mPendingScan = null;
		blobData = null;
		mBlobs = null;
		mDoneStepCount = 0;
		mScanAnalysisInProgress = false;
	}
	
	/**
	 * True while a header is being parsed, and also while assembled data is still held, that is
	 * from a completed qrentry scan until resetPendingScan.
	 */
	public boolean isScanAnalysisInProgress()
	{
		return mScanAnalysisInProgress || blobData!=null;
	}

	
	/**
	 * The master PIN is stored under the empty user ID and encrypted with the storage key. Returns
	 * false when none is stored; otherwise Arrays.equals requires the decrypted bytes to match the
	 * given PIN in length and content.
	 */
	public boolean checkMasterPin(byte[] pin) throws CryptoException, IOException, NoDataException
	{
		ModelManager modelManager = getProtectionChecker().getModelManager();
		byte[] pinEnc = mStorage.getPinEncryptedData(modelManager, "");
		if(pinEnc == null)
		{
			return false;
		}

		
		byte[] pinP = mCryptoManager.mStorageKey.decrypt(pinEnc);
		
		return Arrays.equals(pinP, pin);
	}
	
	/**
	 * Writes under the same empty user ID that checkMasterPin and hasUserAMasterPin read.
	 */
	public boolean setNewMasterPin(byte[] newPin) throws CryptoException, IOException
	{
		byte[] newPinEnc = mCryptoManager.mStorageKey.encrypt(newPin);
		return mStorage.setPinEncryptedData("", newPinEnc);
	}
	
	/**
	 * The same lookup as checkMasterPin, but without decrypting anything.
	 */
	public boolean hasUserAMasterPin()
	{
		ModelManager modelManager = getProtectionChecker().getModelManager();
		return mStorage.getPinEncryptedData(modelManager, "") != null; 
	}
	
	/**
	 * Storage errors are printed and reported as no card, so false means the card is either absent
	 * or unreadable.
	 */
	public boolean hasUserAnOtCard()
	{
		try
		{
			return mStorage.getOtCardEncryptedData(mUserID) != null;
		}
		catch (NoDataException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The same pattern as hasUserAnOtCard, applied to the MyID card data.
	 */
	public boolean hasUserAMyIDCard()
	{
		try
		{
			return mStorage.getMyIDCardEncryptedData(mUserID) != null;
		}
		catch (NoDataException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns 0 when no user is selected or when any step throws, including the key ID lookup;
	 * otherwise it returns the protection type of the current user's personal key.
	 */
	public int getPersonalKeyProtectionType(ModelManager modelManager)
	{
		int result = 0;
		
		String userID = GetUserID();
		if (userID != null && userID.length() != 0) 
		{
			try
			{
				String keyID = mStorage.getPersonalKeyID(userID);
				result = mStorage.retrieveKeyFromKeyID(modelManager, userID, keyID, false).mKeyProtectionType;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Wraps analyseScan for UI callers, passing offline true, isScheme false and fromCamera as
	 * createMobile. Returns the result text, or an empty string on a null result or any caught
	 * failure. Each failure is recorded through insertEventQrentryAuth as a failed event with an
	 * error string and is shown to the user. success is set to 1 only on the enrolment path that
	 * is not still waiting on the network.
	 */
	public String handleScan(ModelManager modelManager, String value, CommonInteger success, Context context, boolean fromCamera, boolean isUrlScheme, String pin)
	{
		try
		{
			CommonTools.Log(Log.INFO, "before analyseScan");
			OperationResult mobileOpResult = analyseScan(modelManager, value, true, false, fromCamera, pin);
			if(mobileOpResult == null)
			{
				Log.d("ELRILIX","Scan aborted : may be a PIN code is required");
				return "";
			}

			CommonTools.Log(Log.INFO, "after analyseScan");

			// For a partial code, a scan from neither camera nor URL asks the activity to prompt
			// for the next part. A URL-scheme scan is marked as a scheme redirect and returns the
			// prompt text. A camera scan, or any scan when no activity exists, returns the
			// result's own text.
			if (mobileOpResult.mStatus == OperationResult.STATUS_MISSING)
			{
				if((!fromCamera && !isUrlScheme) && (AuthenticatorActivity.getInstance()!=null)){
					CommonTools.Log(Log.INFO, "Partial result - must call scan again - CAMERA SCAN");
					AuthenticatorActivity.getInstance().displayMessageAndResult(getContext().getString(R.string.msg_scan_next),"",13,12);
				}else if(!fromCamera && isUrlScheme && (AuthenticatorActivity.getInstance()!=null) ){
					CommonTools.Log(Log.INFO, "Partial result - must call scan again - URL SCHEME");
					mobileOpResult.mStatus = OperationResult.STATUS_REDIRECT_SCHEME;
					return getContext().getString(R.string.msg_scan_next);
				}
				return mobileOpResult.mStrResult;
			}

			// For results other than enrolment, only an SSPR decode that did not come from the
			// camera shows the confirmation code; every other type just returns its text.
			int type = mobileOpResult.mType;
			if (type != OperationFactory.TYPE_ENROLL)
			{
				if (type != OperationFactory.TYPE_SSPRDECODE)
				{
					return mobileOpResult.mStrResult;
				}
				if (fromCamera)
				{
					return mobileOpResult.mStrResult;
				}
				if (AuthenticatorActivity.getInstance() != null)
				{
					try
					{
						AuthenticatorActivity.getInstance().displayConfirmationCode(mobileOpResult);
					}
					catch (Exception e)
					{
						Log.e("ELRILIX", "handleScan : AuthenticatorActivity.getInstance() delivered the bad instance, not the real current one");
					}
				}
				return mobileOpResult.mStrResult;
			}

			// An enrolment started from a link is still waiting on the network, so this returns
			// before success is reported.
			if (mobileOpResult.mStatus == OperationResult.STATUS_NETWORK_INPROGRESS)
			{
				return mobileOpResult.mStrResult;
			}
			if (!fromCamera && AuthenticatorActivity.getInstance() != null)
			{
				AuthenticatorActivity.getInstance().displayConfirmationCode(mobileOpResult);
			}
			// getInstance() here is this same singleton; the text is stored as its result string.
			getInstance().setStrResult(mobileOpResult.mStrResult);
			if (success!=null) success.mInteger = 1;
			return mobileOpResult.mStrResult;
		}
		catch (IOException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_io);
			displayMessage(context.getResources().getString(R.string.error_io));
		}
		catch (NotEnrolledException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_not_enrolled);
			displayMessage(context.getResources().getString(R.string.error_not_enrolled));
		} catch (NullPointerException e){
			modelManager.insertEventQrentryAuth(null, false, R.string.error_internal);
			displayMessage("Null Pointer exception");
			e.printStackTrace();
		}
		catch (InvalidCodeException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_code_not_supported);
			displayMessage(context.getResources().getString(R.string.error_code_not_supported));
		}
		catch (InternalErrorException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_internal);
			displayMessage(context.getResources().getString(R.string.error_internal));
		}
		catch (UnknownOperationException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_code_not_supported);
			displayMessage(context.getResources().getString(R.string.error_code_not_supported));
		}
		catch (StorageCryptoException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_must_reenroll);
			displayMessage(context.getResources().getString(R.string.error_must_reenroll));
		}
		catch (UnreadableDeviceDataException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_must_reenroll);
			displayMessage(context.getResources().getString(R.string.error_must_reenroll));
		}
		catch (DecryptionException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_must_reenroll);
			displayMessage(context.getResources().getString(R.string.error_must_reenroll));
		}
		catch (UnauthorizedDeviceException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_must_reenroll);
			displayMessage(context.getResources().getString(R.string.error_unauthorized_device));
		}
		catch (IMEINotFoundException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_no_device_id);
			displayMessage(context.getResources().getString(R.string.error_no_device_id));
		}
		catch (UnsecureDeviceException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_unsecure_device);
			displayMessage(context.getResources().getString(R.string.error_unsecure_device));
		}
		catch (DeviceUncompatibilityException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_uncompatible_device);
			displayMessage(context.getResources().getString(R.string.error_uncompatible_device));
		}
		catch (RequiredKeyNotEnrolledException e)
		{
			// Key errors switch back to the previous user through RevertSwitchUserID before the
			// failure is reported.
			RevertSwitchUserID(modelManager);
			modelManager.insertEventQrentryAuth(null, false, R.string.error_not_enrolled);
			displayMessage(context.getResources().getString(R.string.error_not_enrolled));
		}
		catch (RequiredKeyNotReadableException e)
		{
			RevertSwitchUserID(modelManager);
			modelManager.insertEventQrentryAuth(null, false, R.string.error_not_enrolled);
			displayMessage(context.getResources().getString(R.string.error_not_enrolled));
		}
		catch (PasswordCanceledException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_password_needed);
			displayMessage(context.getResources().getString(R.string.error_password_needed));
		}
		catch (MustSetPasswordException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_password_needed);
			displayMessage(context.getResources().getString(R.string.error_password_needed));
		}
		catch (UnsupportedVersionException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_unsupported_version);
			displayMessage(context.getResources().getString(R.string.error_unsupported_version));
		}
		catch (GenericErrorException e)
		{
			modelManager.insertEventQrentryAuth(null, false, R.string.error_internal);
			displayMessage(context.getResources().getString(R.string.error_internal));
		}
		return "";
	}

	private void displayMessage(String msg)
	{
		displayMessage(msg, "");
	}

	/**
	 * Does nothing when no activity instance exists, so the message is dropped while the event has
	 * still been recorded.
	 */
	private void displayMessage(String msg, String strId)
	{
		if(AuthenticatorActivity.getInstance()!=null)
			AuthenticatorActivity.getInstance().displayMessageAndResult(msg, strId);
	}

	public void startAuthenticatorEnrol(ModelManager modelManager, String scan){
		
		// Unescapes "&amp;" so that Uri.parse splits the query into separate "id" and "tok"
		// parameters.
		scan = scan.replace("&amp;", "&");
		Uri uriScan = android.net.Uri.parse(scan);
		Log.d("ELRILIX","query scan received");
		// getQueryParameter gives null for a missing "id" or "tok", and that null is passed on as
		// it is.
		mAuthid = uriScan.getQueryParameter("id");
		Log.d("ELRILIX","query scan authid="+mAuthid);
		mToken = uriScan.getQueryParameter("tok");
		Log.d("ELRILIX","query scan token received");
		// The REST client is created on the first enrolment and reused afterwards, keeping the
		// model manager from that first call.
		if(restclient == null)
			restclient = new RESTClient(mContext, modelManager,true);
		restclient.startNetworkEnrol(this, AuthenticatorActivity.getInstance(), mAuthid, mToken, mSettingsSaved.getNotificationToken(mContext));
	}

	/**
	 * Checks and marks a token in one call: the first call for "abc" returns false and records it,
	 * and every later call with "abc" returns true. HashMap accepts a null key, so null behaves
	 * like any other token.
	 */
	public boolean isAlrealdyRead(String token){

		if(mTokenAlreadyRead.containsKey(token)){
			Log.d("ELRILIX", "Token already read "+token);
			return true;
		}
		mTokenAlreadyRead.put(token, "read");
		return false;
	}
}
