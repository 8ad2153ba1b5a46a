package com.elrilix.evidianauthenticator;

import com.elrilix.evidianauthenticator.exception.GenericErrorException;

/**
 * Receives the outcome of a protection check. An implementation either retries the action, handles
 * the failure itself, or leaves it to the caller.
 */
public interface IProtectionCheckerNotification {


      /**
      * This call analyse the result of the protection check, and request the retry if possible
      * @param e result of the protection retry
      * @param protectedAction retry of the protected action if the onFingerPrint confirm this action
      * @return true : the result is managed by this class, false the error should be managed by higher level
      */
      boolean protectionResultNotification(GenericErrorException e,IProtectedActionRetry protectedAction);

      /**
       * Manage the cancellation action by the user. For instance show a message by forcing stop the protected action
       * @param protectedAction cancelled protected user action
       */
      void manageActionInFailure(IProtectedActionRetry protectedAction);
}
