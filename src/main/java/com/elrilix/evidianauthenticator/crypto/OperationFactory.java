/*
 * Reads the clear header of a scanned mobile buffer and builds the matching operation. The header
 * is a version byte, a 4-byte framework ID that is read but ignored, and an operation type byte.
 * The embedded blob that follows is handed to the new operation's InitOperationFromBlob, so the
 * operation is fully parsed before it is returned.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.IMEINotFoundException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidCodeException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotEnrolledException;
import com.elrilix.evidianauthenticator.exception.RequiredKeyNotReadableException;
import com.elrilix.evidianauthenticator.exception.UnauthorizedDeviceException;
import com.elrilix.evidianauthenticator.exception.UnknownOperationException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.utils.SecurityUtil;

public class OperationFactory
{
	public final static int TYPE_UNKNOWN = -1;
	public final static int TYPE_ENROLL = 0;
	public final static int TYPE_SSPRDECODE = 1;
	public final static int TYPE_ENROLL_AP = 2;
	
	/**
	 * Mobile
	 */
	public static IOperation getMobileOperation(ModelManager __context, Blob __bufferOriginal) throws UnknownOperationException, InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{		
		int operation = 0;
		try
		{
			// The offset is reset so that parsing starts at byte 0 even if the blob was read
			// before.
			__bufferOriginal.reinitOffset();
			
			if (!SecurityUtil.isCompatibleBlobVersion(__bufferOriginal.readByte()))
			{
				throw new UnsupportedVersionException();
			}
			
			// framework ID, not checked
			__bufferOriginal.readDWORD();
			
			// The type byte selects the class. TYPE_ENROLL_AP (2) and every other value fall
			// through to UnknownOperationException.
			operation = __bufferOriginal.readByte();
			CommonTools.Log(CommonTools.VERBOSE, "getMobileOperation - operation: " +operation);
			
		}
		catch(BlobException be)
		{
			// A header too short to read is reported as an invalid code.
			throw new InvalidCodeException();
		}
		
		IOperation newOperation;
		switch (operation) 
		{	
			case TYPE_ENROLL:
				newOperation = new Operation_Enroll();
				break;
			case TYPE_SSPRDECODE:
				newOperation = new Operation_Decrypt();
				break;
				
			default:
				CommonTools.Log(CommonTools.VERBOSE, "Unknown operation");
				throw new UnknownOperationException();
		}
		
		Blob bufferCyphered = null;
		try
		{
			// The remaining embedded blob carries the operation-specific fields parsed by
			// InitOperationFromBlob.
			bufferCyphered = new Blob(__bufferOriginal.readBlob());
		}
		catch(BlobException be)
		{
			throw new InvalidCodeException();
		}
		
		((Operation_Generic)newOperation).InitOperationFromBlob(__context, bufferCyphered);
		return newOperation;
	}
}
