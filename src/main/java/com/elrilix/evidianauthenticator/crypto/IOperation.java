/*
 * Declares what each decoded mobile operation provides: a way to run it against the model context,
 * plus the framework session ID and the computer IP tied to it.
 */
package com.elrilix.evidianauthenticator.crypto;

import com.elrilix.evidianauthenticator.device.DecryptionException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.exception.InvalidCodeException;
import com.elrilix.evidianauthenticator.exception.MustSetPasswordException;
import com.elrilix.evidianauthenticator.exception.NotEnrolledException;
import com.elrilix.evidianauthenticator.exception.PasswordCanceledException;
import com.elrilix.evidianauthenticator.exception.StorageCryptoException;
import com.elrilix.evidianauthenticator.exception.UnreadableDeviceDataException;
import com.elrilix.evidianauthenticator.exception.UnsecureDeviceException;
import com.elrilix.evidianauthenticator.manager.ModelManager;

import java.io.IOException;

public interface IOperation
{
	/**
	 * The two flags control what happens when user authentication is needed. Operation_Decrypt
	 * throws E_PROTECTION_NEEDTOPROMPTUSER in a silent test, and otherwise starts a protection
	 * check (from a notification when __isAutoAuth is set) and returns null instead of a result.
	 */
	public abstract OperationResult performOperation(ModelManager __context, boolean __performSilentTest, boolean __isAutoAuth, String __passwordPlaceholder) throws InternalErrorException, InvalidCodeException, IOException, NotEnrolledException, StorageCryptoException, UnreadableDeviceDataException, DecryptionException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException, MustSetPasswordException, GenericErrorException;
	public abstract int getFmkSessionID();
	public abstract String getComputerIP();
}
