/*
 * Shared base for operations decoded from a blob. The constructor binds each operation to the
 * AuthenticatorContext singleton and the Storage it returns, which subclasses use through mStorage
 * and mAuthenticatorContext. Subclasses must implement InitOperationFromBlob to parse their own
 * fields.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.IMEINotFoundException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidCodeException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotEnrolledException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;
import com.elrilix.evidianauthenticator.exception.UnauthorizedDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.Storage;

public abstract class Operation_Generic implements IOperation
{
	protected Storage			mStorage				= null;
	protected AuthenticatorContext	mAuthenticatorContext	= null;
	protected CryptoManager		mCryptoManager			= null;
	/**
	 * Stays -1 unless a subclass assigns a session ID; getFmkSessionID returns it as-is.
	 */
	protected int             mFmkSessionID           = -1;

	public Operation_Generic() 
	{
		mAuthenticatorContext	= AuthenticatorContext.getInstance();
		mStorage				= mAuthenticatorContext.getStorage();
		// Starts empty, so getComputerIP returns "" when no subclass sets a requesting IP.
		mComputerIP 			= "";
	}
	
	abstract public void InitOperationFromBlob(ModelManager model, Blob blob) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException ;
	
	protected String          mComputerIP = "";         							//IP of the requesting computer
	public String             getComputerIP()      {  return(mComputerIP);       }	//IP of the requesting computer
	public int                getFmkSessionID()    {  return(mFmkSessionID);     }
	
}
