/*
 * Persists per-user authenticator data and a registry of enrolled users. Keys and PIN data live in
 * database records reached through the ModelManager of the AuthenticatorActivity singleton, OT
 * card and MyID card blobs live as files under GetUserDir, and the registry (user ID to display
 * name, user ID to device ID, last user ID) lives in the private "globaldata" file. Each public
 * registry method first calls internalInitGlobalUserInfos, which loads the file once per Storage
 * instance; each change then rewrites the whole file through internalStoreGlobalUserInfos. Stored
 * key records are rebuilt into StoredKey objects using the CryptoManager and DeviceIDManager given
 * to the constructor.
 */
package com.elrilix.evidianauthenticator.models;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.crypto.Blob;
import com.elrilix.evidianauthenticator.crypto.BlobException;
import com.elrilix.evidianauthenticator.crypto.CommonTools;
import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.device.DeviceIDManager;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.NoDataException;
import com.elrilix.evidianauthenticator.exception.PasswordCanceledException;
import com.elrilix.evidianauthenticator.exception.UnreadableDeviceDataException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.EncryptedKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class Storage {
	public static final String GLOBALDATA_FILENAME = "globaldata";
	public static final String STOREDKEY_FILENAME_PREFIX = "key_";
	private static final String PIN_DATA_FILENAME = "pindata";
	private static final String OTCARD_DATA_FILENAME = "otcarddata";
	private static final String MYIDCARD_DATA_FILENAME = "myidcarddata";

	private CryptoManager mCryptoManager = null;
	private DeviceIDManager mDeviceIDManager = null;
	/**
	 * Set to true before the file is read, so a missing or unreadable globaldata file is not
	 * retried; the registry simply stays empty for this instance.
	 */
	private boolean mGlobalDataInitialized = false;
	private String mLastUserID = "";
	/**
	 * The key set of this map is the list of enrolled users; mUserIDToDeviceID may lack entries
	 * for some of them, and those users are written with an empty device ID.
	 */
	private Map<String, String> mUserIDToPrettyName = new HashMap<String, String>();
	
	private Map<String, String> mUserIDToDeviceID = new HashMap<String, String>();
	
	private Context mContext;

	public Storage(CryptoManager cryptoManager, DeviceIDManager deviceIDManager, Context context)
	{
		mCryptoManager = cryptoManager;
		mContext = context;
		mDeviceIDManager = deviceIDManager;
	}

	public byte[] getPasswordEncryptedData(String storageLabel) throws NoDataException, IOException {
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, "PWDDATA_FILENAME");
		
		
		// File.length() returns 0 for a missing file as well as an empty one, so both cases end in
		// NoDataException.
		long len = file.length();
		if (len == 0)
			throw new NoDataException();
		
		if (len > 1024) // should not happen: delete data
		{
			file.delete();
			// After the delete the recursive call sees length 0 and throws NoDataException, so an
			// oversized file is discarded rather than returned.
			return getPasswordEncryptedData(storageLabel);
		}
		
		// The int cast cannot overflow because len is at most 1024 at this point.
		byte[] data = new byte[(int)len];
		try (FileInputStream fis = new FileInputStream(file)) {
			fis.read(data);
		} catch (FileNotFoundException e) {
			throw new NoDataException();
		}
		
		return data;
	}
	
	
	
	
	/**
	 * Looks up the single record for this label whose usage is PIN_DATA_FILENAME; returns null
	 * when there is none, otherwise the record's Base64 text decoded with NO_WRAP.
	 */
	public byte[] getPinEncryptedData(ModelManager modelManager,String storageLabel) {
		EncryptedKey encryptedKey = modelManager.getEncryptedKeyByUserAndUsage(storageLabel, Storage.PIN_DATA_FILENAME, null);
		if (encryptedKey == null)
			return null;
		return Base64.decode(encryptedKey.bData, Base64.NO_WRAP);
	}
	
	public void deletePinEncryptedData(String storageLabel)
	{
		ModelManager modelManager = AuthenticatorActivity.getInstance().getModelManager();
		EncryptedKey encryptedKey = modelManager.getEncryptedKeyByUserAndUsage(storageLabel, Storage.PIN_DATA_FILENAME, null);
		AuthenticatorActivity.getInstance().getModelManager().deleteEncryptedKey(encryptedKey);
	}
	
	public boolean setPinEncryptedData(String storageLabel, byte[] data) throws IOException {
		
		ModelManager modelManager = AuthenticatorActivity.getInstance().getModelManager();


		// A null result from the insert is reported as IOException, so true is returned only when
		// a record was created.
		EncryptedKey encryptedKey = modelManager.insertEncryptedKey(storageLabel, data, Storage.PIN_DATA_FILENAME, null);

		if (encryptedKey == null) {
			throw new IOException();
		}

		return true;
	}

	
	
	public byte[] getOtCardEncryptedData(String storageLabel) throws NoDataException, IOException {
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, OTCARD_DATA_FILENAME);
		
		long len = file.length();
		if (len == 0)
			throw new NoDataException();
		
		if (len > 1024) // should not happen: delete data
		{
			deleteOtCardEncryptedData(storageLabel);
			// As in the password reader, the recursion ends at the length-0 check and throws
			// NoDataException.
			return getOtCardEncryptedData(storageLabel);
		}
			
		
		byte[] data = new byte[(int)len];
		try (FileInputStream fis = new FileInputStream(file)) {
			fis.read(data);
		} catch (FileNotFoundException e) {
			throw new NoDataException();
		}
		
		return data;
	}
	
	public void deleteOtCardEncryptedData(String storageLabel)
	{
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, OTCARD_DATA_FILENAME);
		file.delete();
	}
	
	
	/**
	 * Overwrites any existing file; a FileNotFoundException yields false, while other write errors
	 * propagate as IOException.
	 */
	public boolean setOtCardEncryptedData(String storageLabel, byte[] data) throws IOException {
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, OTCARD_DATA_FILENAME);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
		} catch (FileNotFoundException e) {
			CommonTools.Log(Log.VERBOSE, OTCARD_DATA_FILENAME + ": FileNotFoundException");
			return false;
		}
		
		return true;
	}

	
	
	//MYIDCARD
	public byte[] getMyIDCardEncryptedData(String storageLabel) throws NoDataException, IOException {
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, MYIDCARD_DATA_FILENAME);
		
		long len = file.length();
		if (len == 0)
			throw new NoDataException();
		
		if (len > 1024) // should not happen: delete data
		{
			deleteMyIDCardEncryptedData(storageLabel);
			return getMyIDCardEncryptedData(storageLabel);
		}
			
		
		byte[] data = new byte[(int)len];
		try (FileInputStream fis = new FileInputStream(file)) {
			fis.read(data);
		} catch (FileNotFoundException e) {
			throw new NoDataException();
		}
		
		return data;
	}
	
	public void deleteMyIDCardEncryptedData(String storageLabel)
	{
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, MYIDCARD_DATA_FILENAME);
		file.delete();
	}
	
	
	public boolean setMyIDCardEncryptedData(String storageLabel, byte[] data) throws IOException {
		File userDir = GetUserDir(storageLabel);
		File file = new File(userDir, MYIDCARD_DATA_FILENAME);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
		} catch (FileNotFoundException e) {
			CommonTools.Log(Log.VERBOSE, MYIDCARD_DATA_FILENAME + ": FileNotFoundException");
			return false;
		}
		
		return true;
	}
	//MYIDCARD

	public void storeKey(StoredKey storedKey, boolean personalKeyAlreadyExists, String authid) throws IOException, InternalErrorException, CryptoException, DeviceUncompatibilityException, PasswordCanceledException {

		CommonTools.Log(Log.VERBOSE, "Storage_File store: " + storedKey.mStorageLabel);
		// The data is built before the old record is deleted, so if getDataToBeStored throws, the
		// previous account for this label stays in place.
		byte[] data = storedKey.getDataToBeStored(mCryptoManager, mDeviceIDManager);

		// remove previous entries for this label first

		AuthenticatorActivity.getInstance().getModelManager().deleteAccountByUserAndLabel(storedKey.mUserID, storedKey.mStorageLabel);
		// Deleting first and then inserting keeps at most one account per user and storage label.
		Account acc = new Account(storedKey,data);

		// AUTH_AUTHENTICATOR marks an account stored while a personal key already exists.
		if (personalKeyAlreadyExists) {
			acc.type = Account.AUTH_AUTHENTICATOR;
		}
		// A null authid leaves whatever value the Account constructor set.
		if (authid!=null) {
			acc.authid = authid;
		}

		AuthenticatorActivity.getInstance().getModelManager().insertAccount(acc);

	}
	

	
	public boolean deleteUserKeys(String userID, String label)
	{
		AuthenticatorActivity.getInstance().getModelManager().deleteAccountByUserAndLabel(userID, label);

		return true;
	}

	/**
	 * Loads the accounts matching the user and key usage and rebuilds each one. An account that
	 * throws is logged and skipped, and a null key is skipped, so the array is never null, keeps
	 * the account list order, and may be shorter than the list.
	 */
	public StoredKey[] enumerateKeys(String userID, int pfxUsage, boolean isOlderThanOneWeek) throws InternalErrorException, DeviceUncompatibilityException, UnreadableDeviceDataException, GenericErrorException
	{

		Log.v("ELRILIX", "Storage enumerate accounts for "+userID);

		AuthenticatorActivity activity = AuthenticatorActivity.getInstance();
		ModelManager modelManager = activity.getModelManager();

		ArrayList<Account> accountList = modelManager.enumerateAccountbyKeyUsages(userID,pfxUsage);

		ArrayList<StoredKey> keyList = new ArrayList<StoredKey>();

		for (int i=0;i<accountList.size();i++) {
			try {
				StoredKey k = internalRetrieveKeyByAccount(userID,accountList.get(i),isOlderThanOneWeek);

				if (k==null)
					continue;
				else
					keyList.add(k);
			} catch(Exception e) {
				Log.d("ELRILIX","Error while retreiving key from account");
				e.printStackTrace();
			}
		}

		return keyList.toArray(new StoredKey[keyList.size()]);

	}

	
	/**
	 * Returns the first key of usage KEY_USAGE_PERSONAL, or "" when there is none or enumeration
	 * throws.
	 */
	public String getPersonalKeyID(String userID)
	{
		Log.d("ELRILIX", "getPersonalKeyID userid="+userID);


		StoredKey[] listKey = null;
		try {
			// Passes false for the age flag, so personal keys are rebuilt without the
			// older-than-one-week treatment.
			listKey = enumerateKeys(userID,StoredKey.KEY_USAGE_PERSONAL,false);
		} catch(Exception e) {
			//ignore
		}

		if (listKey!=null && listKey.length>0)
		{
			return listKey[0].mKeyID;
		}

		return "";

	}

	public StoredKey retrieveKeyFromKeyID(ModelManager modelManager, String userID, String keyID, boolean isOlderThanOneWeek) throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException, GenericErrorException {
		Log.d("ELRILIX", "retrieveKeyFromKeyID userid="+userID + " keyid="+keyID);
		// Accounts for keys are labelled with the prefix plus the key ID, so keyID "abc" looks up
		// label "key_abc".
		Account acc = modelManager.getAccountbyUserAndLabel(userID,Storage.STOREDKEY_FILENAME_PREFIX+keyID);
		if (acc==null) {

			Log.d("ELRILIX", "retrieveKeyFromKeyID userid="+userID + " keyid="+keyID + " account=null");

			throw new NoDataException();
		} else {
			return internalRetrieveKeyByAccount(userID, acc, isOlderThanOneWeek);
		}
	}

	public StoredKey retrieveKeyFromKeyStorageLabel(String userID, String keyStorageLabel, boolean isOlderThanOneWeek) throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException, GenericErrorException {
		Account a = AuthenticatorActivity.getInstance().getModelManager().getAccountbyUserAndLabel(userID, keyStorageLabel);

		if (a == null) {
			throw new NoDataException();
		} else {
			return internalRetrieveKeyByAccount(userID, a, isOlderThanOneWeek);
		}

	}

	/**
	 * Both a NoDataException and a malformed stored blob (BlobException) reach the caller as
	 * NoDataException; other exceptions from the StoredKey constructor pass through unchanged.
	 */
	public StoredKey internalRetrieveKeyByAccount(String userID, Account account, boolean isOlderThanOneWeek) throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException, GenericErrorException {
		Log.v("ELRILIX", "Storage_File internalRetrieveKeyByAccount: " + account);
		StoredKey k;
		try {
			k = new StoredKey(userID, account, mCryptoManager, mDeviceIDManager,isOlderThanOneWeek,mContext);
		} catch (NoDataException e) {
			CommonTools.Log(Log.VERBOSE, "Storage FileNotFoundException");
			throw new NoDataException();
		} catch (BlobException e) {
			CommonTools.Log(Log.VERBOSE, "Storage BlobException");
			throw new NoDataException();
		}
		return k;
	}
	
	public int getEnrolledUsersCount()
	{
		internalInitGlobalUserInfos();
		// Counts users with a display name, since that map's key set defines enrollment.
		return mUserIDToPrettyName.keySet().size(); 
	}
	
	/**
	 * The array order follows HashMap iteration and is not defined; each entry pairs the user ID
	 * with its display name.
	 */
	public StoredUser[] enumerateUsers()
	{
		internalInitGlobalUserInfos();
		Set<String> keySet = mUserIDToPrettyName.keySet();
		StoredUser[] registered = new StoredUser[keySet.size()];
		int i = 0;
		for(String key : keySet)
		{
			registered[i] = new StoredUser(key, mUserIDToPrettyName.get(key));
			i++;
		}
		return registered;
	}
	
	
	/**
	 * The in-memory maps and last user ID are changed before the registry is written, so a false
	 * return means memory and the globaldata file now disagree.
	 */
	public boolean removeEnrolledUser(String userId) {
		
		internalInitGlobalUserInfos();
		
		// Clean old data:
		CommonTools.Log(Log.VERBOSE, "cleaning data for user " + userId + "...");
		File userDir = GetUserDir(userId); 
		String[] files = userDir.list();
		for(int i = 0; i < files.length; ++i)
		{
			File file = new File(userDir, files[i]);
			file.delete();
		}
		userDir.delete();
		mUserIDToPrettyName.remove(userId);
		mUserIDToDeviceID.remove(userId);
		
		Set<String> keySet = mUserIDToPrettyName.keySet();
		mLastUserID = "";
		try 
		{ 
			// Picks whichever remaining user the HashMap yields first; with no users left the
			// iterator throws and mLastUserID stays "".
			mLastUserID = keySet.iterator().next();
		} 
		catch (NoSuchElementException e) {}

		try {
			internalStoreGlobalUserInfos();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InternalErrorException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	


	public File GetUserDir(String userID)
	{
		return null;
	}
	
	
	public StoredKey[] enumerateKeys(String userID) throws InternalErrorException,
			DeviceUncompatibilityException, UnreadableDeviceDataException {
		return null;
	}

	
	public boolean testIfUserIsEnrolled(String userID)
	{
		// Null or empty IDs are rejected before the registry is loaded.
		if (userID == null || userID.length() == 0)
			return false;
		
		internalInitGlobalUserInfos();
		
		String prettyName = mUserIDToPrettyName.get(userID);
		return prettyName != null;
	}

	public void SetLastUserID(String lastUserID) 
	{
		internalInitGlobalUserInfos();
		
		// An unchanged value skips the file write; write errors are only printed, and the new
		// value stays in memory.
		if (mLastUserID.equals(lastUserID))
			return;
		
		mLastUserID = lastUserID;

		try {
			internalStoreGlobalUserInfos();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InternalErrorException e) {
			e.printStackTrace();
		}
	}
	public String GetLastUserID() {
		internalInitGlobalUserInfos();
		return mLastUserID;
	}
	
	public void SetUserIDToPrettyName(String userID, String prettyName) throws IOException, InternalErrorException {
		
		// An empty user ID is ignored, and an identical existing name skips the file write.
		if (userID.length() == 0)
			return;
		
		internalInitGlobalUserInfos();
		
		String previousPretty = mUserIDToPrettyName.get(userID);
		if (previousPretty != null && previousPretty.compareTo(prettyName) == 0)
			return;
		mUserIDToPrettyName.put(userID, prettyName);

		internalStoreGlobalUserInfos();
	}
	
	public String GetUserIDToPrettyName(String userID)
	{
		internalInitGlobalUserInfos();
		String pretty = mUserIDToPrettyName.get(userID);	
		return pretty == null ? "" : pretty;
	}

	public void SetUserIDToDeviceID(String userID, String deviceID) throws IOException, InternalErrorException {
		
		// Same rules as SetUserIDToPrettyName: an empty ID is ignored and an unchanged device ID
		// causes no write.
		if (userID.length() == 0)
			return;
		
		internalInitGlobalUserInfos();
		
		String previousDeviceID = mUserIDToDeviceID.get(userID);
		if (previousDeviceID != null && previousDeviceID.compareTo(deviceID) == 0)
			return;
		mUserIDToDeviceID.put(userID, deviceID);

		internalStoreGlobalUserInfos();
	}
	

	public String GetUserIDToDeviceID(String userID)
	{
		internalInitGlobalUserInfos();
		String deviceID = mUserIDToDeviceID.get(userID);	
		return deviceID == null ? "" : deviceID;
	}
	


	
	// Internal global user info methods
	
	
	private void internalStoreGlobalUserInfos() throws IOException, InternalErrorException 
	{
		
		// BLOB FORMAT
		// 1 byte VERSION
		// 1 string LASTUSERID
		// 1 byte COUNT
		// n [1 string USERID, 1 string PRETTYUSERNAME, 1 string DEVICEID]
		
		// Compute size
		int blobSize = 1 + Blob.getBlobLengthForString(mLastUserID) + 1;
		// The size is the version byte, the last user ID string and the count byte, plus three
		// strings per user; a missing device ID is sized as "" to match what the loop below
		// writes.
		Set<String> keySet =  mUserIDToPrettyName.keySet();
		for(String s : keySet)
		{
			String prettyName = mUserIDToPrettyName.get(s);
			String deviceID = mUserIDToDeviceID.get(s);
			blobSize += Blob.getBlobLengthForString(s) + Blob.getBlobLengthForString(prettyName);
			
			if(deviceID!=null)
				blobSize += Blob.getBlobLengthForString(deviceID);
			else
				blobSize += Blob.getBlobLengthForString("");
		}
		
		// Alloc
		Blob blob = new Blob(blobSize);
		
		// Write blob
		try {
			// Format version 2 tells internalInitGlobalUserInfos to read a device ID string after
			// each display name.
			blob.writeByte(2);
			blob.writeString(mLastUserID);
			blob.writeByte(keySet.size());
			// Iterates the same unchanged key set as the sizing loop, so the bytes written match
			// the computed blobSize.
			for(String key : keySet)
			{
				String prettyName = mUserIDToPrettyName.get(key);
				String deviceID = mUserIDToDeviceID.get(key);
				
				blob.writeString(key);
				blob.writeString(prettyName);
				if(deviceID!=null)
					blob.writeString(deviceID);
				else
					blob.writeString("");
			}
		} 
		catch (BlobException e) 
		{
			throw new InternalErrorException();
		}

		// MODE_PRIVATE replaces any previous globaldata content.
		try (FileOutputStream fos = mContext.openFileOutput(GLOBALDATA_FILENAME, Context.MODE_PRIVATE)) {
			fos.write(blob.getBytes());
		} 
		catch (FileNotFoundException e) 
		{
			CommonTools.Log(Log.VERBOSE, "FileNotFoundException");
			throw new IOException();
		}
	}
	
	
	private void internalInitGlobalUserInfos()
	{
		if (mGlobalDataInitialized)
			return;
		
		mGlobalDataInitialized = true;
		mUserIDToPrettyName.clear();
		mUserIDToDeviceID.clear();
		
		mLastUserID = "";

		File file = mContext.getFileStreamPath(GLOBALDATA_FILENAME);
		
		// With no file the registry stays empty and mLastUserID stays "".
		if (!file.exists())
			return;
		byte[] data = new byte[(int)file.length()];
		try (FileInputStream fis = new FileInputStream(file)) {
			fis.read(data);
		} catch (IOException e) {
			// A read error leaves the registry empty; mGlobalDataInitialized is already true, so
			// it is not reread.
			return;
		}
		try {
			
			// BLOB FORMAT
			// 1 byte VERSION
			// 1 string LASTUSERID
			// 1 byte COUNT
			// n [1 string USERID, 1 string PRETTYNAME, 1 string DEVICEID (VERSION >= 2)]
			
			Blob blob = new Blob(data);
			int version = blob.readByte();
			mLastUserID = blob.readString();
			// Masking reads the count byte as unsigned, 0 to 255.
			int nbEntries = blob.readByte() & 0xff;
			for(int i = 0; i < nbEntries; ++i)
			{
				String id = blob.readString();
				String name = blob.readString();
				mUserIDToPrettyName.put(id, name);
				
				// Files written in version 1 carry no device ID strings, so their users get no
				// device map entry and GetUserIDToDeviceID returns "" for them.
				if(version>=2)
				{
					String deviceID = blob.readString();
					mUserIDToDeviceID.put(id, deviceID);
				}

			}
			// An empty stored last user is replaced in memory by whichever user the HashMap yields
			// first; the file keeps "" until the next store.
			if (mLastUserID.length() == 0)
			{
				Set<String> keySet = mUserIDToPrettyName.keySet();
				try 
				{ 
					mLastUserID = keySet.iterator().next();
				} 
				catch (NoSuchElementException e) {}
				CommonTools.Log(Log.WARN, "WARNING: must repair user ID to " + mLastUserID);
			}
		} catch (BlobException e) {
			// A parse error keeps whatever entries and last user ID were read before it, with no
			// repair step.
			return;
		}
	}

	public void updateUserID(String oldUserID, String newUserID) {

	}
}
