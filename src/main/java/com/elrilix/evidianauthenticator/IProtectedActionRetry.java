package com.elrilix.evidianauthenticator;

/**
 * Basic interface to allow onFingerPrint retry the protected action
 */
public interface IProtectedActionRetry {
    /**
     * Called to run the guarded action again once the protection check has passed.
     */
    void retry();
}
