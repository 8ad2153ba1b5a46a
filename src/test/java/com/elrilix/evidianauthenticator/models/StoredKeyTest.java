/*
 * Builds StoredKey objects from raw blobs whose first byte is the version, checking a round trip
 * and a refusal.
 */
package com.elrilix.evidianauthenticator.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.elrilix.evidianauthenticator.crypto.Blob;
import com.elrilix.evidianauthenticator.exception.UnsupportedVersionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The blob version check on a key blob: the version StoredKey writes (1) is read back, an unknown
 * version is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredKeyTest {

    @Test
    public void keyBlobOfVersionOneIsReadUnknownVersionRefused() throws Exception {
        StoredKey key = new StoredKey("k1", "alice", 1, new Blob(new byte[] {1, 2, 7, 7}), new Date(), "key_");
        StoredKey again = new StoredKey("k1", "alice", 1, new Blob(key.convertIntoBlobKey().getBytes()), new Date(), "key_");
        // The rebuilt key gives back the blob's last two bytes as its key data.
        assertArrayEquals(new byte[] {7, 7}, again.getKeyData());
        try {
            // A blob whose first byte is 9 must throw while the key is built.
            new StoredKey("k1", "alice", 1, new Blob(new byte[] {9, 2, 7, 7}), new Date(), "key_");
            fail("version 9 was read");
        } catch (UnsupportedVersionException expected) {
        }
    }
}
