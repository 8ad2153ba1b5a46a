package com.elrilix.evidianauthenticator.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The NFC factor: a tag registered in the preferences makes NFC required, and only that tag's
 * identity is accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NFCUtilTest {

    @Test
    public void registeredTagIsRequiredAndOnlyItsIdMatches() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AuthenticatorActivity", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("prefNFC", true).commit();
        assertFalse(NFCUtil.isNFCRequired(prefs));

        NFCUtil.saveNFCRecordPref(prefs, 0, new NFCrecord("Badge", "NFCA,NDEF,04A1B2"));

        assertTrue(NFCUtil.isNFCRequired(prefs));
        assertTrue(NFCUtil.checkNFCid("NFCA,NDEF,04A1B2", prefs));
        assertFalse(NFCUtil.checkNFCid("NFCA,NDEF,04A1B3", prefs));
    }
}
