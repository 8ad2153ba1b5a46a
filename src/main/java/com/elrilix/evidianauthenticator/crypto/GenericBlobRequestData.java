/*
 * Parses and builds request blobs that start with an 8-byte header: two WORD version fields, then
 * a DWORD request category. The static factory reads the header, picks a subclass from the
 * category's upper 16 bits, and passes the bytes to attachData. attachData stores them in
 * mBlobData and re-reads the header into the fields. Subclasses supply the request code and the
 * client-side action.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.RequestException;
import com.elrilix.evidianauthenticator.manager.ModelManager;

public abstract class GenericBlobRequestData 
{

	protected int mRequestType;
	protected Blob mBlobData;
	protected boolean mIsResponseData = false;
    protected int mGlobalVersion = 1;
    int mDataVersion = 1;
	
	public GenericBlobRequestData(int requestType) 
	{
		mRequestType = requestType;
	}
	
	public GenericBlobRequestData() 
	{
	}
	
	static public GenericBlobRequestData createRequestDataFromBlob(Blob requestData) throws RequestException
	{
		GenericBlobRequestData data = null;
		int category = 0;
		// Reads from the start so a blob a caller has already read still parses; the two WORDs are
		// skipped and only the category is kept.
		requestData.reinitOffset();
        try 
        {
            requestData.readWORD();
            requestData.readWORD();
            category = requestData.readDWORD();
        }        
        catch (BlobException e) 
        {
        	// invalid blob condition 
            throw new RequestException(RequestException.E_REQUEST_INVALIDDATA);
        }
        //build an instance of the GenericBlobRequestData
        if ((category & 0xffff0000) == UserAuthGenericBlobRequestData.GBRT_USER)
        {
        	// Only the user category class is accepted; the mask keeps the upper 16 bits, so
        	// 0x00020003 becomes 0x00020000 before it is compared with GBRT_USER.
        	data = new UserAuthGenericBlobRequestData(category);
        }
    	else
    	{
    		throw new RequestException(RequestException.E_REQUEST_INVALIDDATA);
    	}

        // decode category specific code.
		data.attachData(requestData);
		
		return data;
	}

	public abstract int getRequestCode();
	public abstract void executeClientSideRequest(ModelManager modelManager) throws RequestException, GenericErrorException;
	
	public UserAuthGenericBlobRequestData getUserAuthGenericBlobRequestData()
	{
		return null;
	}
	
	public void setIsResponseData(boolean isResponseData)
	{
		mIsResponseData = isResponseData;
	}
	
	public boolean IsResponseData() 
	{
		return mIsResponseData;
	}

	public void attachData(Blob data) 
	{
		if (mBlobData == null)
		{
			mBlobData = new Blob();
		} 
		mBlobData.attachBytes(data.detachBytes());
		
		// An empty blob has no header to read, so the fields keep their defaults.
		if ( mBlobData.isEmpty() == true )
			return;        
		
		try 
        {
            readBlob();
        } 
        catch (BlobException e) 
        {
	        // A header too short to read is only printed, so the caller is not told.
	        e.printStackTrace();
        }
	}
	
	public Blob detachData()
	{
		return new Blob(mBlobData.detachBytes());
	}
	
	public Blob getData()
	{
		return mBlobData;
	}
	
	
	/**
	 * Overwrites the first 8 bytes from the fields; attachData is the only place here that creates
	 * mBlobData, so it must run first.
	 */
	public void writeBlob() throws BlobException 
    {
        mBlobData.reinitOffset();
        mBlobData.writeWORD(mGlobalVersion); // WTYPE
        mBlobData.writeWORD(mDataVersion); // WVERSION
        mBlobData.writeDWORD(mRequestType); // DWCATEGORY
    }
    
    public void readBlob() throws BlobException 
    {
        mBlobData.reinitOffset();
        mGlobalVersion = mBlobData.readWORD(); // WTYPE
        mDataVersion = mBlobData.readWORD(); // WVERSION
        mRequestType = mBlobData.readDWORD(); // DWREQUEST
	}

	/**
	 * Matches the header size: 2 + 2 + 4 bytes.
	 */
	protected int getNeededBlobLen() 
    {
        return 8;
    }

}
