/*
 * Builds and reads the payload of the generic-blob authentication request, whose request code is
 * always REQ_AUTH_GENERICBLOB. Each set_*_DataIN sets mDataVersion to 1 and sizes a new blob as
 * getNeededBlobLen plus the length of each field. It then calls the inherited writeBlob and writes
 * the fields in a fixed order. Each get_*_DataOUT calls readBlob before reading its fields.
 * executeClientSideRequest handles one client-side type: it reads a QR string, passes it to
 * AuthenticatorContext.analyseScan, and writes back the result string.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.RequestException;
import com.elrilix.evidianauthenticator.manager.ModelManager;

import java.util.Locale;

public class UserAuthGenericBlobRequestData extends GenericBlobRequestData
{
	public UserAuthGenericBlobRequestData(int aIRequestCode) 
	{
		super(aIRequestCode);
	}
	//------------------------------------------------------------
	public static final int	REQ_AUTH_GENERICBLOB					= 0x0003000E;
	//------------------------------------------------------------
	//------------------------------------------------------------
	//User Requests
	public static final int	GBRT_USER								= 0x00030000;
	/**
	 * Server-handled user request types lie between GBRT_USER and GBRT_USER_END.
	 */
	public static final int	GBRT_USER_MOBILEAUTH_SENDOTP			= 0x00030001;
	public static final int	GBRT_USER_REMOTECONTROL_AUTHREQ1		= 0x00030002;
	public static final int	GBRT_USER_REMOTECONTROL_AUTHREQ2		= 0x00030003;
	public static final int	GBRT_USER_REMOTECONTROL_AUTHREQ3		= 0x00030004;
	public static final int	GBRT_USER_REMOTECONTROL_GETSTATUS		= 0x00030005; 
	public static final int	GBRT_USER_REMOTECONTROL_ORDER_LOCKORCLOSE = 0x00030006; 
	public static final int	GBRT_USER_REMOTECONTROL_ORDER_OPEN		= 0x00030007; 
	public static final int	GBRT_USER_REMOTECONTROL_AUTHENTICATE		= 0x00030008; 
	public static final int	GBRT_USER_END							= 0x0003CFFF;
	
	/**
	 * Request types from 0x0003D000 to GBRT_USER_CLIENTSIDE_END run on the device through
	 * executeClientSideRequest.
	 */
	public static final int	GBRT_USER_CLIENTSIDE_DECRYPTQRENTRYOTP	= 0x0003D000;
	public static final int	GBRT_USER_CLIENTSIDE_END				= 0x0003FFFF;
	
	//Context id type
	public static final int	IDENTIFIERTYPE_UNKNOWN					= 0;
	public static final int	IDENTIFIERTYPE_DN						= 1;
	public static final int	IDENTIFIERTYPE_GUID						= 2;
	public static final int	IDENTIFIERTYPE_LOGIN					= 3;
	//------------------------------------------------------------
	//------------------------------------------------------------	
	public UserAuthGenericBlobRequestData getUserAuthGenericBlobRequestData()
	{
		return(this);
	}
	//------------------------------------------------------------
	public int getRequestCode() { return REQ_AUTH_GENERICBLOB; } 
	//------------------------------------------------------------	
	public void executeClientSideRequest(ModelManager model) throws RequestException, GenericErrorException
	{
		// Any other type, including every server-handled one, is rejected with
		// E_REQUEST_INVALIDCLIENTSIDEREQUEST.
		if(mRequestType == GBRT_USER_CLIENTSIDE_DECRYPTQRENTRYOTP)
		{
			execute_CLIENTSIDE_DECRYPTQRENTRYOTP(model);
		}
		else
			throw new RequestException(RequestException.E_REQUEST_INVALIDCLIENTSIDEREQUEST);
	} 	
	//------------------------------------------------------------
	//------------------------------------------------------------
	//Execute_CLIENTSIDE requests
	//--------------------------
	private void execute_CLIENTSIDE_DECRYPTQRENTRYOTP(ModelManager aModelManager) throws GenericErrorException
	{
		OperationResult cOperationResultRqt  = null;
		//----------------------
		StringBuffer    szQRCode			= new StringBuffer();
		//===================================================
		//IN : Get QRCode
		get_CLIENTSIDE_DECRYPTQRENTRYOTP_DataIN(szQRCode);
		//===================================================
		//----------------------------------------
		//Out BLOB version
		mBlobData = new Blob();
		//----------------------------------------
		//Analyse Scan 
		try
		{
			cOperationResultRqt = AuthenticatorContext.getInstance().analyseScan(aModelManager, szQRCode.toString(), false , true, false, null);
		}
		catch(GenericErrorException e)
		{
			// GenericErrorException passes through unchanged so its error code reaches the caller;
			// any other failure becomes E_FAIL.
			throw e;
		}
		catch(Exception e)
		{
			throw new GenericErrorException(GenericErrorException.E_FAIL);
		}
		if((cOperationResultRqt.mStatus == OperationResult.STATUS_OK) && (cOperationResultRqt.mUserID.length() > 0))
			set_CLIENTSIDE_DECRYPTQRENTRYOTP_DataOUT(cOperationResultRqt.mStrResult);
	}   
	//=================================================
	//=================================================
	//set/get_MOBILEAUTH_SENDOTP_Data
	public void set_MOBILEAUTH_SENDOTP_DataIN(int aiContextID, String aszMobile) throws GenericErrorException
	{
		mDataVersion = 0x00000001;
		//Allocate Blob
		int iBlobLen = getNeededBlobLen();
		iBlobLen+= Blob.getBlobLengthForString(aszMobile);
		// The 4 bytes are the DWORD context ID. Strings are sized with
		// Blob.getBlobLengthForString, so the buffer matches the write order below: mobile string
		// first, then context ID.
		iBlobLen+= 4;
		mBlobData = new Blob(iBlobLen); 
		//Write Blob data
		try
		{
			writeBlob();
	
			//Write data
			mBlobData.writeString(aszMobile);
			mBlobData.writeDWORD(aiContextID);
		}
		catch(BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}
	//=================================================
	public void set_GETSTATUS_DataIN(String aMobileVirtualID) throws GenericErrorException
	{
		mDataVersion = 0x00000001;
		//Allocate Blob
		int iBlobLen = getNeededBlobLen();
		iBlobLen+= Blob.getBlobLengthForString(aMobileVirtualID);
		mBlobData = new Blob(iBlobLen); 
		//Write Blob data
		try
		{
			writeBlob();
	
			//Write data
			mBlobData.writeString(aMobileVirtualID);
		}
		catch(BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}
	//=================================================
	public void get_GETSTATUS_DataOUT(CommonInteger aiResult) throws BlobException
	{
		// readBlob must run first so the DWORD is read after the header, not from it.
		readBlob();

		//Read data
		aiResult.mInteger = mBlobData.readDWORD();
	}
	//=================================================
		public void set_ORDER_LOCKORCLOSE_DataIN(boolean abLock) throws GenericErrorException
		{
			mDataVersion = 0x00000001;
			//Allocate Blob
			int iBlobLen = getNeededBlobLen();
			// One byte for the lock flag, written as 1 for lock and 0 otherwise.
			iBlobLen++;
			// Uses the default locale's language code, for example "en", and sizes it with the
			// same value that is written.
			String szLocale = Locale.getDefault().getLanguage();
			iBlobLen+= Blob.getBlobLengthForString(szLocale);
			mBlobData = new Blob(iBlobLen); 
			//Write Blob data
			try
			{
				writeBlob();
		
				//Write data
				mBlobData.writeByte(abLock ? 1 : 0);
				mBlobData.writeString(szLocale);
			}
			catch(BlobException e)
			{
				throw new GenericErrorException(GenericErrorException.E_INTERNAL);
			}
		}
		//=================================================
		public void set_ORDER_OPEN_DataIN(String aMobileVirtualID, int aiContextID, String aszMobile, String aszAuthKeyword, boolean abAllowPersonalKeys) throws GenericErrorException
		{
			mDataVersion = 0x00000001;
			//Allocate Blob
			int iBlobLen = getNeededBlobLen();
			// The two 4-byte additions hold the context ID and the personal-keys flag. The flag is
			// written as a full DWORD of 1 or 0, unlike the single byte used by the lock order.
			iBlobLen+= Blob.getBlobLengthForString(aMobileVirtualID);	
			iBlobLen+= 4;		
			iBlobLen+= Blob.getBlobLengthForString(aszMobile);	
			iBlobLen+= Blob.getBlobLengthForString(aszAuthKeyword);	
			iBlobLen+= 4;		
			String szLocale = Locale.getDefault().getLanguage();
			iBlobLen+= Blob.getBlobLengthForString(szLocale);
			mBlobData = new Blob(iBlobLen); 
			//Write Blob data
			try
			{
				writeBlob();
		
				//Write data
				mBlobData.writeString(aMobileVirtualID);
				mBlobData.writeDWORD(aiContextID);
				mBlobData.writeString(aszMobile);
				mBlobData.writeString(aszAuthKeyword);
				mBlobData.writeDWORD(abAllowPersonalKeys ? 1 : 0);
				mBlobData.writeString(szLocale);
			}
			catch(BlobException e)
			{
				throw new GenericErrorException(GenericErrorException.E_INTERNAL);
			}
		}
		
	//=================================================
	//=================================================
	//=================================================
	//		Execute_CLIENTSIDE function Data
	public void get_CLIENTSIDE_DECRYPTQRENTRYOTP_DataIN(StringBuffer aszQRCode) throws GenericErrorException
	{
		mDataVersion = 0x00000001;
		// Clears the caller's buffer first, so it ends up holding only the QR string read from the
		// blob.
		aszQRCode.delete(0, aszQRCode.length());
		//Get Blob data
		try
		{
			readBlob();					
			aszQRCode.append(mBlobData.readString16());		
		}
		catch(BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}
	//=================================================
	public void set_CLIENTSIDE_DECRYPTQRENTRYOTP_DataOUT(String aclearKey) throws GenericErrorException
	{
		mDataVersion = 0x00000001;
		//Allocate Blob
		int iBlobLen = getNeededBlobLen();
		iBlobLen+= Blob.getBlobLengthForString(aclearKey);
		mBlobData = new Blob(iBlobLen); 
		//Write Blob data
		try
		{
			writeBlob();
	
			//Write data
			mBlobData.writeString(aclearKey);
		}
		catch(BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}
	//=================================================
	//=================================================
	//=================================================
	//		REMOTECONTROL AUTHENTICATE 
	public void set_AUTHENTICATE_DataIN(String aMobileVirtualID, int aiContextID, String aszContextInfo, String aszWSAdress, boolean abAllowPersonalKeys, String aszAuthKeyword) throws GenericErrorException
	{
		mDataVersion = 0x00000001;
		//Allocate Blob
		int iBlobLen = getNeededBlobLen();
		// Fields are sized in the order they are written: virtual ID, context ID, context info, WS
		// address, personal-keys flag, auth keyword, then locale. Changing one list without the
		// other breaks the layout.
		iBlobLen+= Blob.getBlobLengthForString(aMobileVirtualID);	
		iBlobLen+= 4;		
		iBlobLen+= Blob.getBlobLengthForString(aszContextInfo);	
		iBlobLen+= Blob.getBlobLengthForString(aszWSAdress);	
		iBlobLen+= 4;		
		iBlobLen+= Blob.getBlobLengthForString(aszAuthKeyword);
		String szLocale = Locale.getDefault().getLanguage();
		iBlobLen+= Blob.getBlobLengthForString(szLocale);
		mBlobData = new Blob(iBlobLen); 
		//Write Blob data
		try
		{
			writeBlob();
	
			//Write data
			mBlobData.writeString(aMobileVirtualID);
			mBlobData.writeDWORD(aiContextID);
			mBlobData.writeString(aszContextInfo);
			mBlobData.writeString(aszWSAdress);
			mBlobData.writeDWORD(abAllowPersonalKeys ? 1 : 0);
			mBlobData.writeString(aszAuthKeyword);		
			mBlobData.writeString(szLocale);
		}
		catch(BlobException e)
		{
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}
	//=================================================
	public void get_AUTHENTICATE_DataOUT(StringBuffer aszAnswerEnvelop) throws BlobException
	{
		readBlob();

		//Read data
		aszAnswerEnvelop.delete(0, aszAnswerEnvelop.length());
		aszAnswerEnvelop.append(mBlobData.readString());
	}
	//=================================================
}
