package com.elrilix.evidianauthenticator.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The blob version check of the QR reader and of StoredKey: the version StoredKey writes (1) is
 * read back, an unknown version is refused.
 */
public class SecurityUtilTest {

    @Test
    public void storedKeyVersionAcceptedUnknownVersionRefused() {
        assertTrue(SecurityUtil.isCompatibleBlobVersion(1));
        assertFalse(SecurityUtil.isCompatibleBlobVersion(9));
    }
}
