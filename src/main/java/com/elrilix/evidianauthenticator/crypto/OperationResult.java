package com.elrilix.evidianauthenticator.crypto;

/**
 * Object created by IOperation::performOperation() functions
 *
 */
public class OperationResult
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_MISSING = 2;
	public static final int STATUS_NETWORK_INPROGRESS = 3;
	public static final int STATUS_REDIRECT_SCHEME = 4;
	
	/**
	 * User ID
	 */
	public String mUserID = "";
	
	/**
	 * Computer ID
	 */
	public String mComputerID = "";
	
	/**
	* Operation type: enum {TYPE_ENROLL, TYPE_SSPRDECODE}
	*/
	public int mType = OperationFactory.TYPE_UNKNOWN;

	/**
	* Operation result (an error or a code)
	*/
	public String mStrResult = "";


	/**
	* Operation specific status; enum {OK, FAIL, MISSING, NETWORK_INPROGRESS, REDIRECT_SCHEME}
	*/
	public int mStatus = STATUS_MISSING;

	public OperationResult(int __type, int __status)
	{
		mType = __type;
		mStatus = __status;
	}

	public OperationResult(String __useridOperation, int __type, int __status, String __strResult)
	{
		mUserID = __useridOperation;
		mType = __type;
		mStatus = __status;
		mStrResult = __strResult;
	}
		
	public OperationResult(String __useridOperation, String __computeridOperation, int __type, int __status, String __strResult)
	{
		mUserID = __useridOperation;
			
		mComputerID = __computeridOperation;
			
		mType = __type;
		mStatus = __status;
		mStrResult = __strResult;
	}
}
